/*
 * Static generic shortcuts for querying and changing entities mapped with ORMLite. Every method
 * gets the shared ConnectionSource from the DatabaseManager singleton, builds a Dao for the
 * requested class and wraps any SQLException in an unchecked RuntimeException.
 */
package com.sytenor.cannedresponsesforgmail.core.db;

import android.content.Context;

import com.sytenor.common.data.orm.OrmHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class DaoHelper extends OrmHelper {
	private static ConnectionSource getConnectionSource(Context context) {
		return DatabaseManager.getInstance(context).getConnectionSource();
	}
	
	public static <T> T findById(Context context, Class<T> type, Object id) {
		try {
			Dao<T, Object> dao = DaoManager.createDao(getConnectionSource(context), type);
			return dao.queryForId(id);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public static <T> List<T> findAll(Context context, Class<T> type) {
		try {
			Dao<T, Object> dao = DaoManager.createDao(getConnectionSource(context), type);
			return dao.queryForAll();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static <T> T findFirst(Context context, Class<T> type) {
		try {
			Dao<T, Object> dao = DaoManager.createDao(getConnectionSource(context), type);
			// Loads every row just to return the first one, with no ordering, so which row comes
			// first is left to the database; an empty table gives null.
			List<T> list = dao.queryForAll();
			if (list.isEmpty()) return null;
			return list.get(0);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public static <T> List<T> findWhere(Context context, Class<T> type, String column, Object value) {
		try {
			Dao<T, Object> dao = DaoManager.createDao(getConnectionSource(context), type);
			return dao.queryForEq(column, value);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static <T> void deleteWhere(Context context, Class<T> type, String column, Object value) {
		try {
			Dao<T, Object> dao = DaoManager.createDao(getConnectionSource(context), type);
	        DeleteBuilder<T, Object> deleteBuilder = dao.deleteBuilder();
	        // Deletes the rows whose column does not equal value and keeps the matching ones; a
	        // null value deletes every row where the column is set. Because NOT (col = v) is never
	        // true when col is NULL, rows with NULL in the column are kept as well.
	        if (value == null) deleteBuilder.where().isNotNull(column);
	        else deleteBuilder.where().not().eq(column, value);
	        deleteBuilder.delete();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static void create(Context context, Object obj) {
		// Passes the object's runtime class, so the inherited save works on the concrete entity
		// type.
		save(getConnectionSource(context), obj, obj.getClass());
	}
	
	public static void delete(Context context, Object obj) {
		try {
			@SuppressWarnings("unchecked")
			Dao<Object, Object> dao = (Dao<Object, Object>) DaoManager.createDao(getConnectionSource(context), obj.getClass());
			dao.delete(obj);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
