/*
 * Holds, for the whole process, the database helper and the ORMLite connection source built on it,
 * so every DAO shares one connection source.
 */
package com.sytenor.cannedresponsesforgmail.core.db;

import android.content.Context;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.support.ConnectionSource;

public class DatabaseManager {
	// the instance of this class
	private static DatabaseManager instance;
	
	private CannedResponsesDbHelper dbHelper;
	private ConnectionSource connectionSource;
	
	/**
	 * Gets the instance of the class.
	 * @param context The android context object
	 * @return The database manager object.
	 */
	public static synchronized DatabaseManager getInstance(Context context) {
		// Created lazily on the first call; only that first context builds the helper, and later
		// contexts are ignored.
		if (instance != null) return instance;
		instance = new DatabaseManager(context);
		return instance;
	}
	
	/**
	 * Private construct to create the class.
	 * @param context The android context object.
	 */
	private DatabaseManager(Context context) {
		// get the database helper
		dbHelper = new CannedResponsesDbHelper(context);
		
		// get the connection source.
		connectionSource = new AndroidConnectionSource(dbHelper);
	}
	
	public ConnectionSource getConnectionSource() {
		return connectionSource;
	}
}
