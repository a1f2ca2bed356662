/*
 * Wraps a Cursor so callers look columns up by name and can close it with try-with-resources.
 */
package com.belsaro.android.lib.db;

import android.database.Cursor;

import java.io.Closeable;

/**
 * Reads a query's rows by column name. Starts before the first row: next() moves to it.
 */
public class DAOResultset implements Closeable {

	private final Cursor cursor;

	public DAOResultset(Cursor cursor) {
		this.cursor = cursor;
	}

	public boolean next() {
		// Returns false once past the last row, which ends a while(next()) loop. An empty result
		// gives false on the first call.
		return cursor.moveToNext();
	}

	public boolean first() {
		return cursor.moveToFirst();
	}

	/** The column's text; "" for SQL NULL. An unknown column throws IllegalArgumentException. */
	public String getString(String column) {
		int idx = cursor.getColumnIndexOrThrow(column);
		return cursor.isNull(idx) ? "" : cursor.getString(idx);
	}

	/** 0 for SQL NULL. */
	public int getInt(String column) {
		return cursor.getInt(cursor.getColumnIndexOrThrow(column));
	}

	public long getLong(String column) {
		// Like every getter here, this throws IllegalArgumentException for a column name the query
		// did not return.
		return cursor.getLong(cursor.getColumnIndexOrThrow(column));
	}

	public double getDouble(String column) {
		return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
	}

	@Override
	public void close() {
		// The isClosed guard makes a second close harmless.
		if (!cursor.isClosed()) cursor.close();
	}
}
