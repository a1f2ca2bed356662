/*
 * Carries an SQL text and its positional values in two forms. One is a string list for calls that
 * take the text plus getStrParams. The other, when prepared with a database, is bindings on a
 * compiled SQLiteStatement for repeated executeInsert runs. Every setter writes both forms so they
 * stay in step, and clearParams resets both between rows. close releases the compiled statement.
 */
package com.belsaro.android.lib.db;

import com.belsaro.android.lib.log.GulliverLibLog;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An SQL text with positional "?" parameters, set by 1-based index and passed to SQLite as bind
 * values (never spliced into the text). A statement prepared with a database is also compiled
 * once, and the values set are bound to the compiled statement as well, so it can be run again
 * and again with new values (see DAO2's massive insert-or-replace).
 */
public class DAOStatement implements Closeable {

	private static final String TAG = "DAOStatement";

	private final String query;
	/**
	 * Index i is stored at position i-1, and gaps are filled with null.
	 */
	private final List<String> params = new ArrayList<String>();
	/**
	 * Null when no database was given or when compilation failed.
	 */
	private SQLiteStatement sqLiteStatement = null;

	private DAOStatement(String query) {
		this.query = query;
	}

	public static DAOStatement prepareStatement(String query) {
		return new DAOStatement(query);
	}

	/**
	 * Also compiles the query on the database. When it can't be compiled (no database, or SQLite
	 * refuses it) the statement has no compiled form and callers run it through execSQL.
	 */
	public static DAOStatement prepareStatement(String query, SQLiteDatabase db) {
		DAOStatement stmt = new DAOStatement(query);
		if (db != null) {
			try {
				// A compile error is logged and swallowed. The caller gets a statement without a
				// compiled form instead of an exception.
				stmt.sqLiteStatement = db.compileStatement(query);
			} catch (RuntimeException e) {
				GulliverLibLog.e(TAG, stmt, e);
			}
		}
		return stmt;
	}

	public void setString(int index, String value) {
		setParam(index, value);
		// SQLiteStatement.bindString turns a null value into SQL NULL, while params keeps the null
		// itself.
		if (sqLiteStatement != null) sqLiteStatement.bindString(index, value);
	}

	public void setInt(int index, int value) {
		// params gets the string form, and the compiled statement gets the native long.
		setParam(index, String.valueOf(value));
		if (sqLiteStatement != null) sqLiteStatement.bindLong(index, value);
	}

	public void setLong(int index, long value) {
		setParam(index, String.valueOf(value));
		if (sqLiteStatement != null) sqLiteStatement.bindLong(index, value);
	}

	public void setDouble(int index, double value) {
		setParam(index, String.valueOf(value));
		if (sqLiteStatement != null) sqLiteStatement.bindDouble(index, value);
	}

	private void setParam(int index, String value) {
		// Checked before anything is stored, so a rejected index leaves both forms unchanged.
		if (index < 1) throw new IllegalArgumentException("parameter index starts at 1: " + index);
		while (params.size() < index) params.add(null);
		params.set(index - 1, value);
	}

	public String getQuery() {
		return query;
	}

	/** The values set so far, in parameter order; an index never set is null. */
	public String[] getStrParams() {
		return params.toArray(new String[0]);
	}

	public void clearParams() {
		params.clear();
		// Both forms are cleared together, so values from a previous row never carry into the
		// next.
		if (sqLiteStatement != null) sqLiteStatement.clearBindings();
	}

	/** The compiled statement, or null when the statement was prepared without a database. */
	public SQLiteStatement getSQLiteStatement() {
		return sqLiteStatement;
	}

	@Override
	public void close() {
		if (sqLiteStatement != null) {
			sqLiteStatement.close();
			// Set to null so close can run twice, and getSQLiteStatement then returns null.
			sqLiteStatement = null;
		}
	}

	@Override
	public String toString() {
		// Shows the text with its values. This is what gets logged when compilation fails.
		return query + " " + Arrays.toString(getStrParams());
	}
}
