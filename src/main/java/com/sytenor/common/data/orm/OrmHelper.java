/*
 * Persists one object through an ORMLite DAO created for its class, turning the checked
 * SQLException into an unchecked one so callers need no throws clause.
 */
package com.sytenor.common.data.orm;

import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class OrmHelper {

	@SuppressWarnings({"rawtypes", "unchecked"})
	public static void save(ConnectionSource conn, Object obj, Class type) {
		try {
			// createOrUpdate inserts when no row with the object's id exists and updates that row
			// otherwise.
			DaoManager.createDao(conn, type).createOrUpdate(obj);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
