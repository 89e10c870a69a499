package com.sollaza.android.util;

import android.database.sqlite.SQLiteDatabase;

import com.sollaza.android.Log;

public class SQLiteUtils {

	/**
	 * Closes the database if it is open; never throws.
	 */
	public static void closeDbSafe(SQLiteDatabase db) {
		try {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		catch (Exception e) {
			Log.w("Could not close database", e);
		}
	}
}
