/*
 * Carries either a platform SQLite exception or an SQLCipher one. Each constructor fills one field
 * and leaves the other null.
 */
package com.belsaro.android.lib.db;

import android.database.sqlite.SQLiteException;

public class SQLException extends Exception {
	
	private SQLiteException sqLiteException = null;
	private net.sqlcipher.database.SQLiteException sqLiteExceptionCph = null;

	public SQLException(SQLiteException sqLiteException) {
		this.sqLiteException = sqLiteException;
	}

	public SQLException(net.sqlcipher.database.SQLiteException sqLiteExceptionCph) {
		this.sqLiteExceptionCph = sqLiteExceptionCph;
	}
	
}
