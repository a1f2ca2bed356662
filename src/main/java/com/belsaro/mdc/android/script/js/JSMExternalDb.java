/*
 * Lets page JavaScript open SQLite files by path, run SELECT queries that come back as JSON rows,
 * and run other SQL statements. Every public call first checks storage read/write permission; when
 * it is missing, a permission request is issued and the current call fails, so the script must
 * call again once access is granted. getDbDefinition checks that a path opens and returns a JSON
 * definition, which select and execSQL later parse back to reopen the same file. Each call opens
 * and closes its own connection, so no database handle is kept between calls, and paths naming the
 * app's internal database are refused.
 */
package com.belsaro.mdc.android.script.js;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.JavascriptInterface;

import com.google.gson.GsonBuilder;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelRequestPermissionCallback;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.event.JSMEventListener;
import com.belsaro.mdc.android.script.model.JSExternalDbDefinition;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JavaScript Manager - External Db
 */
public class JSMExternalDb extends AJSM {



    public JSMExternalDb(JSEvaluator jsEvaluator, FrmMdcApp frmMdcApp, JSMEventListener listener) {
        super(jsEvaluator, frmMdcApp, listener);
    }




    /** Check if the permission have been granted. If not the permissions will be asked **/
    private boolean checkPermission() {

        String[] permissions = new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // Both storage permissions are checked together; the request callbacks do nothing, so a
        // grant only helps on the script's next call.
        if (App.checkSelfPermission(getFrmMdcApp(), permissions) != PackageManager.PERMISSION_GRANTED) {
            getFrmMdcApp().getPermissions(permissions, new FrmModelRequestPermissionCallback() {
                @Override
                public void onPermissionGranted(int requestCode) {
                    // Intentionally do nothing
                }
                @Override
                public void onPermissionDenied(int requestCode) {
                    // Intentionally do nothing
                }
            });
            // Returns false right after issuing the request; this method never waits for the
            // outcome.
            return false;
        }
        return true;
    }




    /** Open a Db **/
    private SQLiteDatabase openDb(String path, boolean readonly, boolean createIfNotExist) {
        SQLiteDatabase db = null;
        // The flag picks read-only or read-write, and CREATE_IF_NECESSARY is OR-ed in only when
        // creation is asked for.
        int openFlags = (readonly) ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE;
        try {
            // Rejects any path that contains the internal database name anywhere, ignoring case,
            // so a file of that name in another folder is refused too. The thrown exception is
            // caught below and reported, and the method returns null.
            if (path.toLowerCase().indexOf(AppDb.getInstance().getDatabaseName().toLowerCase())>=0) {
                throw new Exception("Invalid database name, You can't open internal database.");
            }
            if (createIfNotExist) openFlags = openFlags | SQLiteDatabase.CREATE_IF_NECESSARY;

            // Try to open
            db = SQLiteDatabase.openDatabase(
                    path,
                    null,
                    openFlags
            );

        } catch (Exception e) {
            // Every open failure ends here and yields null, including a missing file opened
            // without the create flag; callers treat null as "not opened".
            printJsExceprion(getName(), "openDb(String path, boolean readOnly, boolean createIfNecessary)", e);
            Logger.e(e);
        }
        return db;
    }



    /** Return the db definition. Return null if the permissions are not granted **/
    @JavascriptInterface
    public String getDbDefinition(String path, boolean readonly, boolean createIfNotExist) {
        // Null rather than a JSON string comes back when permission is missing, which the script
        // can tell apart from a failed open.
        if(!checkPermission()) return null;

        // Default definition marks the database as invalid with an empty path; it is what gets
        // returned when the open fails.
        JSExternalDbDefinition result = new JSExternalDbDefinition(false, "", false, false);

        try {
            // Try to open
            SQLiteDatabase db = openDb(path, readonly, createIfNotExist);

            if (db!=null) {
                // The test connection is closed at once; select and execSQL reopen the file from
                // the returned definition.
                db.close();
                result = new JSExternalDbDefinition(true, path, readonly, createIfNotExist);
            }
        } catch (Exception e) {
            printJsExceprion(getName(), "getDbDefinition(String path, boolean readOnly, boolean createIfNecessary)", e);
            Logger.e(e);
        }

        // Return the result
        return new GsonBuilder().setPrettyPrinting().create().toJson(result);
    }


    /** Exec a SELECT Sql query and return the result **/
    @JavascriptInterface
    public String select(String jsonJSExternalDbDefinition, String selectQuery) {
        // Returns null when permission is missing. Otherwise it returns a JSON array string, which
        // is empty when the open fails.
        if(!checkPermission()) return null;

        // Declare variables
        JSExternalDbDefinition dbDefinition;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        // Create a json array result
        JSONArray result = new JSONArray();

        try {
            // From Json to db definition
            dbDefinition = new GsonBuilder().setPrettyPrinting().create().fromJson(jsonJSExternalDbDefinition, JSExternalDbDefinition.class);
            db = openDb(dbDefinition.getPath(), dbDefinition.isReadOnly(), dbDefinition.isCreateIfNecessary());

            if (db!=null) {
                cursor = db.rawQuery(selectQuery, null);
                // Rows are walked from the first until past the last; an empty result is already
                // past the last row, giving "[]".
                cursor.moveToFirst();

                while( !cursor.isAfterLast() ) {
                    int noc = cursor.getColumnCount();

                    JSONObject row = new JSONObject();

                    // Each column becomes a string property keyed by its column name, and a NULL
                    // value is stored as "". With duplicate column names, the later column
                    // overwrites the earlier one. A per-column error is printed and that column
                    // skipped, so one bad value does not drop the whole row.
                    for (int i=0; i<noc; i++ ) {
                        if (cursor.getColumnName(i) != null) {
                            try {
                                if (cursor.getString(i) != null) {
                                    row.put(cursor.getColumnName(i), cursor.getString(i));
                                } else {
                                    row.put(cursor.getColumnName(i), "");
                                }
                            } catch( Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    result.put(row);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            // Any failure, including an unparseable definition, is reported here, and the rows
            // collected so far are still returned.
            printJsExceprion(getName(), "select(String jsonJSExternalDbDefinition, String selectQuery)", e);
            Logger.e(e);

        } finally {
            // Close attempts swallow their errors, which covers a cursor or database that was
            // never opened.
            try { cursor.close(); } catch(Exception e) {};
            try { db.close(); } catch(Exception e) {};
        }

        // Return the result
        return result.toString();
    }


    /** Exec a INSERT | UPDATE | DELETE Sql query returns a status value **/
    @JavascriptInterface
    public boolean execSQL(String jsonJSExternalDbDefinition, String sql) {
        // Returns true only when the database opened and the statement ran without throwing; a
        // write against a read-only definition throws and so yields false.
        if(!checkPermission()) return false;

        // Declare variables
        JSExternalDbDefinition dbDefinition;
        SQLiteDatabase db = null;
        boolean result = false;

        try {
            // From Json to db definition
            dbDefinition = new GsonBuilder().setPrettyPrinting().create().fromJson(jsonJSExternalDbDefinition, JSExternalDbDefinition.class);
            db = openDb(dbDefinition.getPath(), dbDefinition.isReadOnly(), dbDefinition.isCreateIfNecessary());

            if (db!=null) {
                db.execSQL(sql);
                result = true;
            }
        } catch (Exception e) {
            printJsExceprion(getName(), "execSQL(String jsonJSExternalDbDefinition, String sql)", e);
            Logger.e(e);

        } finally {
            try { db.close(); } catch(Exception e) {};
        }

        // Return the result
        return result;
    }



    /**
     * Name reported along with the script exceptions raised by this manager.
     */
    public static final String getName() {
        return "JSMExternalDb";
    }

}
