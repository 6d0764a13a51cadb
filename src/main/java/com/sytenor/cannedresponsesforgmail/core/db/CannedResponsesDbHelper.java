/*
 * Creates and migrates the SQLite database used through ORMLite. A fresh install builds the
 * cannedResponses and settings tables from the annotated model classes, while an older installed
 * schema is brought forward by hand-written ALTER statements.
 */
package com.sytenor.cannedresponsesforgmail.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sytenor.cannedresponsesforgmail.core.model.CannedResponse;
import com.sytenor.cannedresponsesforgmail.core.model.Settings;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class CannedResponsesDbHelper extends OrmLiteSqliteOpenHelper {
	public CannedResponsesDbHelper(Context context) {
		// Raising this version number is what makes existing installs run onUpgrade.
		super(context, "cannedResponses.cur", null, 9);
	}

	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {
		try {
			// create the entities.
			TableUtils.createTable(connectionSource, CannedResponse.class);
			TableUtils.createTable(connectionSource, Settings.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Update to the model.
		try {
			// All steps share one transaction: if any statement throws, setTransactionSuccessful
			// is skipped and endTransaction rolls back every step.
			database.beginTransaction();
			// The steps add up: upgrading from 7 runs both blocks, from 8 only the timesUsed
			// block; existing rows get isCanned 1 and timesUsed 0.
			if (oldVersion < 8) {
				database.execSQL("ALTER TABLE `cannedResponses` ADD COLUMN `isCanned` NUMBER;");
				database.execSQL("UPDATE `cannedResponses` SET `isCanned` = '1';");
			}

			if (oldVersion < 9) {
				database.execSQL("ALTER TABLE `cannedResponses` ADD COLUMN `timesUsed` NUMBER;");
				database.execSQL("UPDATE `cannedResponses` SET `timesUsed` = '0';");
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}
}
