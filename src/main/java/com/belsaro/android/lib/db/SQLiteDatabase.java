/*
 * Hides whether the store is a plain Android SQLite database or an SQLCipher-encrypted one behind
 * a single type. openDatabase picks the engine from the password, and the instance methods forward
 * each call to whichever handle was set. encrypt converts a plain database file into an encrypted
 * one through a temporary file beside the destination.
 */
package com.belsaro.android.lib.db;

import android.content.Context;
import android.database.Cursor;

import com.belsaro.android.lib.log.GulliverLibLog;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class SQLiteDatabase {

    private static final String TAG = "SQLITE_DATABASE";

    /**
     * Each constructor sets only one of these two handles. Every delegate method checks the
     * platform handle first, and if neither is set it does nothing or returns null.
     */
    private android.database.sqlite.SQLiteDatabase sqLiteDatabase = null;
    private net.sqlcipher.database.SQLiteDatabase sqLiteDatabaseCph = null;

    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase sqLiteDatabase) {
        this.sqLiteDatabase = sqLiteDatabase;
    }

    public SQLiteDatabase(net.sqlcipher.database.SQLiteDatabase sqLiteDatabaseCph) {
        this.sqLiteDatabaseCph = sqLiteDatabaseCph;
    }

    /**
     * The SQLCipher native libraries must be loaded before any SQLCipher database is opened.
     * Exceptions are only printed here, so the caller is not told when loading fails.
     */
    static void loadLibs(Context context) {
        try {
            long ts = System.currentTimeMillis();
            net.sqlcipher.database.SQLiteDatabase.loadLibs(context);
            GulliverLibLog.d(TAG, "SQLiteDatabase.loadLibs ts: " + (System.currentTimeMillis() - ts));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static SQLiteDatabase openDatabase(Context appContext, String storeDBPath, int flags) {
        return openDatabase(appContext, storeDBPath, "", flags);
    }

    public static SQLiteDatabase openDatabase(Context appContext, String storeDBPath, String password, int flags) {
        return openDatabase(appContext, storeDBPath, password, flags, null);
    }

    /**
     * Opens a plain database, or an SQLCipher one when a password is given.
     *
     * @param appContext
     * @param storeDBPath
     * @param password
     * @param flags
     * @param sqLiteDatabaseHook
     * @return
     */
    public static SQLiteDatabase openDatabase(Context appContext, String storeDBPath, String password, int flags, final SQLiteDatabaseHook sqLiteDatabaseHook) {
        // A null or blank password is normalised to empty. For example, "  " trims to "" and opens
        // the platform database with the given flags, without loading SQLCipher.
        if (password == null) password = "";
        password = password.trim();
        GulliverLibLog.d(TAG, "SQLiteDatabase.loadLibs openDatabase");
        if (password.isEmpty()) {
            android.database.sqlite.SQLiteDatabase sqLiteDatabase = android.database.sqlite.SQLiteDatabase.openDatabase(storeDBPath, null, flags);
            return new SQLiteDatabase(sqLiteDatabase);
        } else {
            // The libraries are loaded again on every encrypted open, not just once.
            loadLibs(appContext);
            // The anonymous hook adapts SQLCipher callbacks to the library's own hook type. It
            // wraps the raw handle in a new SQLiteDatabase for each callback, and when no hook is
            // supplied both callbacks do nothing.
            net.sqlcipher.database.SQLiteDatabase sqLiteDatabaseCph = net.sqlcipher.database.SQLiteDatabase.openDatabase(storeDBPath, password, null, flags, new net.sqlcipher.database.SQLiteDatabaseHook() {
                @Override
                public void preKey(net.sqlcipher.database.SQLiteDatabase sqLiteDatabaseCph) {
                    if (sqLiteDatabaseHook != null) sqLiteDatabaseHook.preKey(new SQLiteDatabase(sqLiteDatabaseCph));
                }

                @Override
                public void postKey(net.sqlcipher.database.SQLiteDatabase sqLiteDatabaseCph) {
                    if (sqLiteDatabaseHook != null) sqLiteDatabaseHook.postKey(new SQLiteDatabase(sqLiteDatabaseCph));
                }
            });
            return new SQLiteDatabase(sqLiteDatabaseCph);
        }
    }

    /**
     * encrypt database
     *
     * @param appContext
     * @param dbFileSrc
     * @param dbFileDest
     * @param psw
     * @return
     */
    public static boolean encrypt(Context appContext, File dbFileSrc, File dbFileDest, String psw) {
        boolean encrypted = false;
        GulliverLibLog.d(TAG, "SQLiteDatabase.encrypt");
        try {
            if (dbFileSrc.exists()) {
                loadLibs(appContext);
                GulliverLibLog.d(TAG, "SQLiteDatabase.encrypt plain db file exist");
                // The temporary file sits next to the destination with a ".tmp" suffix.
                // FileUtils.touch creates it, so the ATTACH statement has a file to write into.
                String tmpFile = dbFileDest.getAbsolutePath() + ".tmp";
                File migrationFile = new File(tmpFile);
                FileUtils.touch(migrationFile);
                long ts = System.currentTimeMillis();
                GulliverLibLog.d(TAG, "SQLiteDatabase.encrypt start conversion");
                // The source is opened read-write through SQLCipher, so that sqlcipher_export can
                // run against it as the main database.
                net.sqlcipher.database.SQLiteDatabase sqLiteDatabaseCph = net.sqlcipher.database.SQLiteDatabase.openDatabase(dbFileSrc.getAbsolutePath(), "", null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
                // quotes are doubled so that the key and path stay SQL string literals
                sqLiteDatabaseCph.rawExecSQL("ATTACH DATABASE '" + migrationFile.getPath().replace("'", "''") + "' AS encrypted KEY '" + String.valueOf(psw).replace("'", "''") + "';");
                // sqlcipher_export copies the schema and data of the main database into the
                // attached database, which is keyed with psw. Detaching and closing before the
                // copy make sure the temporary file is written out.
                sqLiteDatabaseCph.rawExecSQL("SELECT sqlcipher_export('encrypted');");
                sqLiteDatabaseCph.rawExecSQL("DETACH DATABASE encrypted;");
                sqLiteDatabaseCph.close();
                GulliverLibLog.d(TAG, "SQLiteDatabase.encrypt end conversion ts: " + (System.currentTimeMillis() - ts));
                ts = System.currentTimeMillis();
                // FileUtils.copyFile throws on failure, which skips the deletes below. So the
                // source and temporary files are removed only after the copy completes.
                FileUtils.copyFile(migrationFile, dbFileDest);
                GulliverLibLog.d(TAG, "SQLiteDatabase.encrypt tmp file copied ts: " + (System.currentTimeMillis() - ts));
                FileUtils.deleteQuietly(migrationFile);
                FileUtils.deleteQuietly(dbFileSrc);
                GulliverLibLog.d(TAG, "SQLiteDatabase.encrypt encrypted");
                encrypted = true;
            } else{
                GulliverLibLog.d(TAG, "SQLiteDatabase.encrypt " + dbFileSrc.getAbsolutePath() + " not found");
            }
        } catch (Exception e) {
            // Any failure ends here, and the method returns false.
            e.printStackTrace();
        }
        return encrypted;
    }

    public void close() {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
        } else if (sqLiteDatabaseCph != null) {
            sqLiteDatabaseCph.close();
        }
    }

    /**
     * The platform handle switches to write-ahead logging. The SQLCipher handle has no such call
     * here and only has its locking turned off, which disableWriteAheadLogging reverses.
     */
    public void enableWriteAheadLogging() {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.enableWriteAheadLogging();
        } else if (sqLiteDatabaseCph != null) {
            sqLiteDatabaseCph.setLockingEnabled(false);
        }
    }

    public void disableWriteAheadLogging() {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.disableWriteAheadLogging();
        } else if (sqLiteDatabaseCph != null) {
            sqLiteDatabaseCph.setLockingEnabled(true);
        }
    }

    /**
     * With the Android API, endTransaction commits only if setTransactionSuccessful was called
     * after this begin; otherwise the transaction rolls back.
     */
    public void beginTransaction() {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.beginTransaction();
        } else if (sqLiteDatabaseCph != null) {
            sqLiteDatabaseCph.beginTransaction();
        }
    }

    public void setTransactionSuccessful() {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.setTransactionSuccessful();
        } else if (sqLiteDatabaseCph != null) {
            sqLiteDatabaseCph.setTransactionSuccessful();
        }
    }

    public void endTransaction() {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.endTransaction();
        } else if (sqLiteDatabaseCph != null) {
            sqLiteDatabaseCph.endTransaction();
        }
    }

    /**
     * DAO2 wraps the returned cursor in a DAOResultset. When neither handle is set this returns
     * null.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        if (sqLiteDatabase != null) {
            return sqLiteDatabase.rawQuery(sql, selectionArgs);
        } else if (sqLiteDatabaseCph != null) {
            return sqLiteDatabaseCph.rawQuery(sql, selectionArgs);
        } else {
            return null;
        }
    }

    /**
     * DAO2 passes the statement's string parameters here as the bind arguments.
     */
    public void execSQL(String sql, Object[] bindArgs) {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.execSQL(sql, bindArgs);
        } else if (sqLiteDatabaseCph != null) {
            sqLiteDatabaseCph.execSQL(sql, bindArgs);
        }
    }

    public void execSQL(String sql) {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.execSQL(sql);
        } else if (sqLiteDatabaseCph != null) {
            sqLiteDatabaseCph.execSQL(sql);
        }
    }

    /**
     * The compiled statement of either engine is wrapped in the library's SQLiteStatement, so
     * callers work with one statement type. It returns null when no handle is set.
     */
    public SQLiteStatement compileStatement(String sql) {
        if (sqLiteDatabase != null) {
            return new SQLiteStatement(sqLiteDatabase.compileStatement(sql));
        } else if (sqLiteDatabaseCph != null) {
            return new SQLiteStatement(sqLiteDatabaseCph.compileStatement(sql));
        } else {
            return null;
        }
    }

}
