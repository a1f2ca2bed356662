/*
 * Lets code act on the wrapped database at the two steps of opening an encrypted one, preKey
 * first.
 */
package com.belsaro.android.lib.db;

/**
 * Called around keying when an SQLCipher database is opened: preKey before the key is applied,
 * postKey after. A plain database never calls it.
 */
public interface SQLiteDatabaseHook {

	void preKey(SQLiteDatabase database);

	void postKey(SQLiteDatabase database);
}
