/*
 * Each getDatabase call opens a new read-write connection to an existing file and leaves closing
 * it to the caller; the context is not kept.
 */
package com.lanrera.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the app's SQLite database file at dbPath. getDatabase throws if it can't be opened.
 */
public class GDBHelper {
	private String dbPath;

	public GDBHelper(Context context, String dbPath) {
		this.dbPath = dbPath;
	}

	public SQLiteDatabase getDatabase() {
		return SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
	}
}
