package com.lanrera.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class GDBHelper {
	public GDBHelper(Context context, String dbPath) {
	}

	public SQLiteDatabase getDatabase() {
		return null;
	}
}
