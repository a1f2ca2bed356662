/*
 * Chooses one of two platform helpers at construction, plain or SQLCipher, by whether the trimmed
 * password is empty, and keeps only that one. Each helper's lifecycle callbacks wrap the raw
 * database in the library's SQLiteDatabase. They then forward to the abstract onCreate and
 * onUpgrade and the optional onOpen. getWritableDatabase and close dispatch on which helper
 * exists, so exactly one of the two helper fields is non-null.
 */
package com.belsaro.android.lib.db;

import android.content.Context;

/**
 * Creates, upgrades and opens the named database of the app, as the platform helper does: a
 * plain database when the password is empty (or only blanks), an SQLCipher one keyed with the
 * trimmed password otherwise. The subclass gets the wrapper in onCreate, onUpgrade and onOpen.
 */
public abstract class SQLiteOpenHelper {

	private final Context context;
	/**
	 * Trimmed, so leading and trailing blanks never become part of the key: " secret " keys as
	 * "secret".
	 */
	private final String password;
	/**
	 * Set only for an empty password. Exactly one of plainHelper and cipherHelper is assigned.
	 */
	private android.database.sqlite.SQLiteOpenHelper plainHelper = null;
	private net.sqlcipher.database.SQLiteOpenHelper cipherHelper = null;

	public SQLiteOpenHelper(Context context, String name, String password, int version) {
		this.context = context;
		this.password = password == null ? "" : password.trim();
		if (this.password.isEmpty()) {
			plainHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
				@Override
				public void onCreate(android.database.sqlite.SQLiteDatabase db) {
					// A new wrapper is made for every callback, so onCreate and onOpen receive
					// distinct wrapper objects over the same database.
					SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
				}

				@Override
				public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
					SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
				}

				@Override
				public void onOpen(android.database.sqlite.SQLiteDatabase db) {
					SQLiteOpenHelper.this.onOpen(new SQLiteDatabase(db));
				}
			};
		} else {
			cipherHelper = new net.sqlcipher.database.SQLiteOpenHelper(context, name, null, version) {
				@Override
				public void onCreate(net.sqlcipher.database.SQLiteDatabase db) {
					SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
				}

				@Override
				public void onUpgrade(net.sqlcipher.database.SQLiteDatabase db, int oldVersion, int newVersion) {
					SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
				}

				@Override
				public void onOpen(net.sqlcipher.database.SQLiteDatabase db) {
					SQLiteOpenHelper.this.onOpen(new SQLiteDatabase(db));
				}
			};
		}
	}

	/** Opens (creating or upgrading first when needed) the database for reading and writing. */
	public SQLiteDatabase getWritableDatabase() {
		if (plainHelper != null) {
			// Each call returns a new wrapper. The platform helper itself caches the open database
			// underneath.
			return new SQLiteDatabase(plainHelper.getWritableDatabase());
		}
		// The SQLCipher native libraries have to be loaded before a cipher database opens, so this
		// runs on every cipher open.
		SQLiteDatabase.loadLibs(context);
		return new SQLiteDatabase(cipherHelper.getWritableDatabase(password));
	}

	public void close() {
		if (plainHelper != null) {
			plainHelper.close();
		} else {
			cipherHelper.close();
		}
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	/**
	 * Empty by default, so a subclass overrides it only when it needs setup on every open.
	 */
	public void onOpen(SQLiteDatabase db) {
	}
}
