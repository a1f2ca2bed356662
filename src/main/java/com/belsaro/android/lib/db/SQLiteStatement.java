/*
 * Hides whether a compiled statement came from the platform or from SQLCipher. Exactly one of its
 * two fields is set, depending on the constructor used, and every method forwards to that one.
 * DAOStatement can therefore bind values and run inserts without knowing which kind of database it
 * has.
 */
package com.belsaro.android.lib.db;

import java.io.Closeable;

/**
 * A compiled statement of either a platform or an SQLCipher database. Bind indexes start at 1.
 */
public class SQLiteStatement implements Closeable {

	private android.database.sqlite.SQLiteStatement sqLiteStatement = null;
	/**
	 * Non-null only when the SQLCipher constructor was used. Each method tests the platform field
	 * first and falls back to this one.
	 */
	private net.sqlcipher.database.SQLiteStatement sqLiteStatementCph = null;

	public SQLiteStatement(android.database.sqlite.SQLiteStatement sqLiteStatement) {
		this.sqLiteStatement = sqLiteStatement;
	}

	public SQLiteStatement(net.sqlcipher.database.SQLiteStatement sqLiteStatementCph) {
		this.sqLiteStatementCph = sqLiteStatementCph;
	}

	public void bindString(int index, String value) {
		// A null string becomes an explicit NULL binding and never reaches the underlying
		// bindString.
		if (value == null) {
			bindNull(index);
		} else if (sqLiteStatement != null) {
			sqLiteStatement.bindString(index, value);
		} else {
			sqLiteStatementCph.bindString(index, value);
		}
	}

	public void bindLong(int index, long value) {
		if (sqLiteStatement != null) {
			sqLiteStatement.bindLong(index, value);
		} else {
			sqLiteStatementCph.bindLong(index, value);
		}
	}

	public void bindDouble(int index, double value) {
		if (sqLiteStatement != null) {
			sqLiteStatement.bindDouble(index, value);
		} else {
			sqLiteStatementCph.bindDouble(index, value);
		}
	}

	public void bindNull(int index) {
		if (sqLiteStatement != null) {
			sqLiteStatement.bindNull(index);
		} else {
			sqLiteStatementCph.bindNull(index);
		}
	}

	public void clearBindings() {
		if (sqLiteStatement != null) {
			// Resets every parameter to NULL, so the next run starts from no bindings.
			sqLiteStatement.clearBindings();
		} else {
			sqLiteStatementCph.clearBindings();
		}
	}

	/**
	 * Runs the insert with the current bindings and returns the new row id, -1 when no row was
	 * inserted.
	 */
	public long executeInsert() {
		if (sqLiteStatement != null) {
			return sqLiteStatement.executeInsert();
		} else {
			return sqLiteStatementCph.executeInsert();
		}
	}

	@Override
	public void close() {
		if (sqLiteStatement != null) {
			sqLiteStatement.close();
		} else {
			sqLiteStatementCph.close();
		}
	}
}
