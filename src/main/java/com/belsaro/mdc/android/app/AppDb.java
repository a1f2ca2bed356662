/*
 * Owns the app's single SQLite connection and its schema. getInstance builds one AppDb lazily. Its
 * constructor opens the database through the inner DbOpenHelper, which either runs every CREATE
 * for a new file or walks the numbered upgrade blocks up to DATABASE_VERSION. It then turns on
 * write-ahead logging and stores the password in a private file. The static DAOTableDesc constants
 * record each table's name, column list and modified column. close shuts the DAO factory before
 * the connection and resets the singleton, while encrypt, backup, clearBackup and vacuum act on
 * the open connection or on the database file itself.
 */
package com.belsaro.mdc.android.app;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;
import com.belsaro.android.lib.db.DAOTableDesc;
import com.belsaro.android.lib.db.SQLiteDatabase;
import com.belsaro.android.lib.db.SQLiteDatabaseHook;
import com.belsaro.android.lib.db.SQLiteOpenHelper;
import com.belsaro.android.lib.util.GZipUtils;
import com.belsaro.mdc.android.advancedfeatures.crypto.MD5;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.store.dao.ADAOFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class AppDb {

    /**
     * The single shared instance. It stays null until a constructor call in getInstance succeeds.
     * _close(true) sets it back to null, so the next getInstance opens a fresh connection instead
     * of returning the closed one.
     */
    private static AppDb instance = null;

    private static final boolean BACKUP_DB = false;

    /**
     * File names given to the helper and to getDatabasePath. getDatabaseName picks one of them;
     * because isEncryptedDb returns false, it resolves to the plain name. encrypt reads the plain
     * file and writes the encrypted copy under these two names.
     */
    public static final String PLAIN_DATABASE_NAME = "mdcdb.db";
    public static final String ENCRYPT_DATABASE_NAME = "cmdcdb.db";

    private static final String PLAIN_DATABASE_PREFIX_NAME = "mdcdb";
    private static final String ENCRYPT_DATABASE_PREFIX_NAME = "cmdcdb";
    private static final String BACKUP_DATABASE_PREFIX_NAME = "bkp_mdcdb";
    private static final String DATABASE_SUFFIX_NAME = "db";

    /**
     * Schema version passed to the helper. The last block in onUpgrade tests oldVersion < 32.
     * Raising this number therefore needs a matching new if block there, plus the same change in
     * the CREATE text for fresh installs; otherwise new and upgraded databases end up with
     * different schemas.
     */
    private static final int DATABASE_VERSION = 32; //db version

    private static final String TAG = "APP_DB";

    /**
     * Running counter used only while the static descriptors below initialise. Each ++ hands out
     * the next id, so TABLE_ANSWERS gets 1, TABLE_ANSWERSEXT gets 2, and TABLE_TABBARS, the 29th
     * declared, gets 29. Ids follow declaration order, so inserting, removing or moving a
     * descriptor renumbers every descriptor after it.
     */
    private static int TABLE_DESC_ID = 0;

    /**
     * Each descriptor pairs an id with a table name, a comma-separated column list and the name of
     * the table's modified column; for tabgens1 that column is s1_modified. Some lists begin with
     * a space, and the column order differs from the CREATE statements. The names themselves
     * correspond to columns defined in DbOpenHelper.
     */
    public static final DAOTableDesc TABLE_ANSWERS = new DAOTableDesc(++TABLE_DESC_ID, "answers", " dttime,val,idd,idgr,idq,sendstatus,modified", "modified");
    public static final DAOTableDesc TABLE_ANSWERSEXT = new DAOTableDesc(++TABLE_DESC_ID, "answersext", " keyval,val01,val02,val03,val04,val05,val06,val07,val08,val09,val10,idd,idgr,idq,progressivo,sendstatus,modified", "modified");
    public static final DAOTableDesc TABLE_ANSWERSGROUPS = new DAOTableDesc(++TABLE_DESC_ID, "answersgroups", " dttimeend,dttimestart,idgr,idq,location,custom1,custom2,custom3,custom4,custom5,sendstatus,modified", "modified");
    public static final DAOTableDesc TABLE_ANSWERSEXTRA = new DAOTableDesc(++TABLE_DESC_ID, "answersextra", "keyval,val01,val02,val03,val04,val05,val06,val07,val08,val09,val10,idd,idgr,idq,progressivo,sendstatus,modified", "modified");
    public static final DAOTableDesc TABLE_CALENDAREVENTS = new DAOTableDesc(++TABLE_DESC_ID, "calendarevents", "color,custom1,custom2,custom3,custom4,custom5,description,endmillis,eventkey,idi,reckey,sourcereckey,sourcetabname,startmillis,tabname,title,deleted,flag1,flag2,flag3,idd,idq,idri,progressivo,sendstatus,modified", "modified");
    public static final DAOTableDesc TABLE_ACTIONLOG = new DAOTableDesc(++TABLE_DESC_ID, "actionlog", "action,millis,val01,val02,val03,val04,val05,val06,val07,val08,val09,val10,sendstatus,modified", "modified");
    public static final DAOTableDesc TABLE_MAGICDATA = new DAOTableDesc(++TABLE_DESC_ID, "magicdata", "data,memo,idprogr,idd,idgr,idq,sendstatus,modified", "modified");

    public static final DAOTableDesc TABLE_ANSWERSITEMS = new DAOTableDesc(++TABLE_DESC_ID, "answersitems", " descrizione,varreturn,idi,idri,itemorder,modified", "modified");
    public static final DAOTableDesc TABLE_CONFIGTABLE = new DAOTableDesc(++TABLE_DESC_ID, "configtable", " paramname,paramvalue,modified", "modified");
    public static final DAOTableDesc TABLE_QUESTIONNAIRES = new DAOTableDesc(++TABLE_DESC_ID, "questionnaires", " descrizione,lang,enable,idq,modified", "modified");
    public static final DAOTableDesc TABLE_QUESTIONNAIRESEXT = new DAOTableDesc(++TABLE_DESC_ID, "questionnairesext", " flag4,flag5,img,flag1,flag2,flag3,idq,modified", "modified");
    public static final DAOTableDesc TABLE_QUESTIONNAIRESGROUPS = new DAOTableDesc(++TABLE_DESC_ID, "questionnairesgroups", "descrizione,flag4,flag5,idqlist,img,flag1,flag2,flag3,idqg,modified", "modified");
    public static final DAOTableDesc TABLE_QUESTIONNAIRESDRAFTS = new DAOTableDesc(++TABLE_DESC_ID, "questionnairesdrafts", "custom1,custom10,custom2,custom3,custom4,custom5,custom6,custom7,custom8,custom9,datetime,descrizione,iddr,idq,modified", "modified");
    public static final DAOTableDesc TABLE_QUESTIONS = new DAOTableDesc(++TABLE_DESC_ID, "questions", " azione,azioneelse,azioneelsep1,azioneelsep2,azionep1,azionep2,condizione,condizionep1,condizionep2,condizioneval,descrizione,valdef,custom1,custom2,custom3,custom4,custom5,idd,idq,idri,qorder,required,tipo,modified", "modified");
    public static final DAOTableDesc TABLE_QUESTIONSEXT = new DAOTableDesc(++TABLE_DESC_ID, "questionsext", "data01,data02,data03,data04,data05,idd,idq,type,modified", "modified");
    public static final DAOTableDesc TABLE_QUESTIONSACTIONS = new DAOTableDesc(++TABLE_DESC_ID, "questionsactions", "action,actionp1,actionp2,custom1,custom10,custom2,custom3,custom4,custom5,custom6,custom7,custom8,custom9,descrizione,img,ida,idd,idq,modified", "modified");
    public static final DAOTableDesc TABLE_TABGEN = new DAOTableDesc(++TABLE_DESC_ID, "tabgen", " reckey,tabname,val01,val02,val03,val04,val05,val06,val07,val08,val09,val10,val11,val12,val13,val14,val15,val16,val17,val18,val19,val20,modified", "modified");
    public static final DAOTableDesc TABLE_TABGEN_FIRST_SEGMENT = new DAOTableDesc(++TABLE_DESC_ID, "tabgens1", " s1_reckey,s1_rectype,s1_tabname,s1_isupdated,s1_val01,s1_val02,s1_val03,s1_val04,s1_val05,s1_val06,s1_val07,s1_val08,s1_val09,s1_val10,s1_downloadsync,s1_modified", "s1_modified");
    public static final DAOTableDesc TABLE_TABGENACQ = new DAOTableDesc(++TABLE_DESC_ID, "tabgenacq", "custom1,custom10,custom2,custom3,custom4,custom5,custom6,custom7,custom8,custom9,descrizione,acqorder,idacq,idgracq,readonly,tipo,modified", "modified");
    public static final DAOTableDesc TABLE_TABGENDEF = new DAOTableDesc(++TABLE_DESC_ID, "tabgendef", " descval01,descval02,descval03,descval04,descval05,descval06,descval07,descval08,descval09,descval10,descval11,descval12,descval13,descval14,descval15,descval16,descval17,descval18,descval19,descval20,flag4,flag5,tabdesc,tabname,flag1,flag2,flag3,idxvalkey,modified", "modified");
    public static final DAOTableDesc TABLE_TABGENEXT = new DAOTableDesc(++TABLE_DESC_ID, "tabgenext", " defvalue,flag4,flag5,reckey,tabname,flag1,flag2,flag3,idd,modified", "modified");
    public static final DAOTableDesc TABLE_TABGEN_LOCAL_SORTORDER = new DAOTableDesc(++TABLE_DESC_ID, "tabgen_local_sortorder", "ls_reckey,ls_tabname,ls_idd,ls_idq,ls_sortorder,modified", "modified");
    public static final DAOTableDesc TABLE_UID = new DAOTableDesc(++TABLE_DESC_ID, "uid", " uidname,uid,modified", "modified");
    public static final DAOTableDesc TABLE_TRANSLATIONS = new DAOTableDesc(++TABLE_DESC_ID, "translations", "custom1,custom2,custom3,custom4,custom5,lang,translation,id,idt,idk,tipo,modified", "modified");
    public static final DAOTableDesc TABLE_SCRIPTS = new DAOTableDesc(++TABLE_DESC_ID, "scripts", "custom1,custom2,custom3,custom4,custom5,script,idd,idq,idref,type,modified", "modified");
    public static final DAOTableDesc TABLE_PARAMTABLE = new DAOTableDesc(++TABLE_DESC_ID, "paramtable", "custom1,custom2,custom3,custom4,custom5,paramcategory,paramname,paramvalue,custom6,custom7,custom8,custom10,custom9,modified", "modified");
    public static final DAOTableDesc TABLE_NOTIFICATIONHISTORY = new DAOTableDesc(++TABLE_DESC_ID, "notificationhistory", "custom1,custom2,custom3,custom4,custom5,dttime,message,modified", "modified");
    public static final DAOTableDesc TABLE_DCPERSISTENCE = new DAOTableDesc(++TABLE_DESC_ID, "dcpersistence", "data,pkey,ptype,modified", "modified");
    public static final DAOTableDesc TABLE_TABBARS = new DAOTableDesc(++TABLE_DESC_ID, "tabbars", "custom1,custom10,custom2,custom3,custom4,custom5,custom6,custom7,custom8,custom9,img,tabname,idt,idtb,modified", "modified");

    /**
     * Context received at construction; getInstance passes the App instance. The helper receives
     * it to locate the database, and encrypt uses it to resolve both database file paths.
     */
    private Context mContext = null;
    /**
     * The open connection. It is null until open() has assigned it, and it keeps referring to the
     * closed connection after close. getSqliteDb hands it out, and vacuum and backup run
     * statements on it.
     */
    private SQLiteDatabase mSqLiteDb = null;
    /**
     * Created on the first getDAOFactory call and kept for the life of this AppDb. _close calls
     * its closeAll before closing the connection.
     */
    private DAOFactory mDaoFactory = null;
    /**
     * Password file in the app's private files directory. This field initialiser runs before the
     * constructor body, so App.getInstance() must already return the application object whenever
     * an AppDb is built.
     */
    private final File pwdFile = new File(App.getInstance().getFilesDir(), "encryptdb.data");

    /**
     * Lazy singleton accessor. If the constructor throws, the failure is logged, null is returned
     * and instance stays null. The next call therefore tries to open the database again rather
     * than returning a half-built object.
     */
    public static AppDb getInstance(){
        if(instance==null){
            try {
                instance = new AppDb(App.getInstance());
            } catch (Exception e) {
                Logger.d(TAG, "getInstance() failed.");
                Logger.e(e);
            }
        }
        return instance;
    }

    // Enable compatibility with SQLCipher version 3.x
    private static final SQLiteDatabaseHook sqlCipher3DbHook = new SQLiteDatabaseHook() {
        public void preKey(SQLiteDatabase database) {
            Cursor cursor;

            cursor = database.rawQuery("PRAGMA kdf_iter=1000;", new String[0]);
            if (cursor != null) cursor.close();
            cursor = database.rawQuery("PRAGMA cipher_default_kdf_iter=1000;", new String[0]);
            if (cursor != null) cursor.close();
            cursor = database.rawQuery("PRAGMA cipher_page_size = 4096;", new String[0]);
            if (cursor != null) cursor.close();
        }

        public void postKey(SQLiteDatabase database) {
            Cursor cursor;

            cursor = database.rawQuery("PRAGMA cipher_compatibility=3;", new String[0]);
            if (cursor != null) cursor.close();
        }
    };


    // Helper class for the app SQLite database
    private class DbOpenHelper extends SQLiteOpenHelper {

        /*
         * Table: ANSWERS
         * descr: contains local answers
         */
        private static final String ANSWERS_TABLENAME = "answers";
        /**
         * One row per (idq, idgr, idd), so a second answer for the same questionnaire, group run
         * and question collides with the existing key. SQLite does not enforce VARCHAR lengths, so
         * the 450 here and the other declared sizes in this class describe intent rather than
         * limits.
         */
        private static final String ANSWERS_CREATE = "CREATE TABLE IF NOT EXISTS " + ANSWERS_TABLENAME + "("
            + "idq INT,"
            + "idgr INT,"
            + "idd INT,"
            + "val VARCHAR(450),"
            + "dttime VARCHAR(14),"
            + "sendstatus INT,"
            + "modified INT,"
            + "PRIMARY KEY	(idq,idgr,idd)"
            + ")";

        /**
         * Used only by the version 32 upgrade step. The new column has no default, so rows already
         * present get a NULL sendstatus. The other *_ADD_SENDSTATUS strings in this class follow
         * the same pattern for their own tables.
         */
        private static final String ANSWERS_ADD_SENDSTATUS = "ALTER TABLE " + ANSWERS_TABLENAME + " ADD COLUMN sendstatus INT";

        /*
         * Table: ANSWERSEXT
         * descr: Contains additional information if ANSWERS.val is too long (450)
         *        (which cannot be stored into ANSWERS.val)
         */
        private static final String ANSWERSEXT_TABLENAME = "answersext";
        /**
         * The key extends the answer key with progressivo, so one (idq, idd, idgr) can own several
         * rows numbered by progressivo. Each row carries keyval plus ten value columns of 255
         * characters, up to 2550 characters of values per row.
         */
        private static final String ANSWERSEXT_CREATE = "CREATE TABLE IF NOT EXISTS " + ANSWERSEXT_TABLENAME + "("
                + "idq INT,"
                + "idd INT,"
                + "idgr INT,"
                + "progressivo INT,"
                + "keyval VARCHAR(255)," // file name (for items with idi != 0) (e.g.: value/test.jpg)
                + "val01 VARCHAR(255)," // max 255
                + "val02 VARCHAR(255)," // max 255
                + "val03 VARCHAR(255)," // max 255
                + "val04 VARCHAR(255)," // max 255
                + "val05 VARCHAR(255)," // max 255
                + "val06 VARCHAR(255)," // max 255
                + "val07 VARCHAR(255)," // max 255
                + "val08 VARCHAR(255),"
                + "val09 VARCHAR(255),"
                + "val10 VARCHAR(255),"
                + "sendstatus INT,"
                + "modified INT,"
                + "PRIMARY KEY (idq,idd,idgr,progressivo)"
                + ")";

        private static final String ANSWERSEXT_ADD_SENDSTATUS = "ALTER TABLE " + ANSWERSEXT_TABLENAME + " ADD COLUMN sendstatus INT";

        /*
         * Table: ANSWERSGROUPS
         * descr: contains information related to a survey execution (start/end time, etc.)
         */
        private static final String ANSWERSGROUPS_TABLENAME = "answersgroups";
        /**
         * Keyed by (idq, idgr): one row per questionnaire and group run, holding the run's
         * 14-character start and end times and the location and custom fields.
         */
        private static final String ANSWERSGROUPS_CREATE = "CREATE TABLE IF NOT EXISTS " + ANSWERSGROUPS_TABLENAME + "("
            + "idq INT,"
            + "idgr INT,"
            + "dttimestart VARCHAR(14),"
            + "dttimeend VARCHAR(14),"
            + "location VARCHAR(250),"
            + "custom1 VARCHAR(50),"
            + "custom2 VARCHAR(50),"
            + "custom3 VARCHAR(50),"
            + "custom4 VARCHAR(50),"
            + "custom5 VARCHAR(50),"
            + "sendstatus INT,"
            + "modified INT,"
            + "PRIMARY KEY (idq,idgr)"
            + ")";

        private static final String ANSWERSGROUPS_ADD_SENDSTATUS = "ALTER TABLE " + ANSWERSGROUPS_TABLENAME + " ADD COLUMN sendstatus INT";

        /**
         * Columns added by the version 24 upgrade to databases whose answersgroups table predates
         * them. Each ALTER runs in its own try block, so a column that already exists fails on its
         * own and does not block the others.
         */
        private static final String ANSWERSGROUPS_ADD_C_LOCATION = "ALTER TABLE " + ANSWERSGROUPS_TABLENAME + " ADD COLUMN location VARCHAR(250)";
        private static final String ANSWERSGROUPS_ADD_C_CUSTOM1  = "ALTER TABLE " + ANSWERSGROUPS_TABLENAME + " ADD COLUMN custom1 VARCHAR(50)";
        private static final String ANSWERSGROUPS_ADD_C_CUSTOM2  = "ALTER TABLE " + ANSWERSGROUPS_TABLENAME + " ADD COLUMN custom2 VARCHAR(50)";
        private static final String ANSWERSGROUPS_ADD_C_CUSTOM3  = "ALTER TABLE " + ANSWERSGROUPS_TABLENAME + " ADD COLUMN custom3 VARCHAR(50)";
        private static final String ANSWERSGROUPS_ADD_C_CUSTOM4  = "ALTER TABLE " + ANSWERSGROUPS_TABLENAME + " ADD COLUMN custom4 VARCHAR(50)";
        private static final String ANSWERSGROUPS_ADD_C_CUSTOM5  = "ALTER TABLE " + ANSWERSGROUPS_TABLENAME + " ADD COLUMN custom5 VARCHAR(50)";

        /*
         * Table: ANSWERSEXTRA
         * descr: Contains generic metadata for questionnaires
         *        idgr are the same as ANSWERSGROUPS.idgr
         *        progressivo dialog opened for a items with idi num progressive
         */
        private static final String ANSWERSEXTRA_TABLENAME = "answersextra";
        /**
         * Same key shape as answersext, (idq, idd, idgr, progressivo), with the same keyval and
         * ten 255-character value columns.
         */
        private static final String ANSWERSEXTRA_CREATE = "CREATE TABLE IF NOT EXISTS " + ANSWERSEXTRA_TABLENAME + "("
            + "idq INT,"
            + "idd INT,"
            + "idgr INT,"
            + "progressivo INT,"
            + "keyval VARCHAR(255),"
            + "val01 VARCHAR(255),"
            + "val02 VARCHAR(255),"
            + "val03 VARCHAR(255),"
            + "val04 VARCHAR(255),"
            + "val05 VARCHAR(255),"
            + "val06 VARCHAR(255),"
            + "val07 VARCHAR(255),"
            + "val08 VARCHAR(255),"
            + "val09 VARCHAR(255),"
            + "val10 VARCHAR(255),"
            + "sendstatus INT,"
            + "modified INT,"
            + "PRIMARY KEY (idq,idd,idgr,progressivo)"
            + ")";

        private static final String ANSWERSEXTRA_ADD_SENDSTATUS = "ALTER TABLE " + ANSWERSEXTRA_TABLENAME + " ADD COLUMN sendstatus INT";

        /*
         * Table: CALENDAREVENTS
         * descr: contains calendar events (created locally or automatically from service)
         */
        private static final String CALENDAREVENTS_TABLENAME = "calendarevents";
        /**
         * Keyed on eventkey alone. progressivo and modified default to 0, but deleted is NOT NULL
         * with no default, so every insert must supply it or it fails. startmillis and endmillis
         * are stored as text, so comparing them in SQL is a string comparison unless the query
         * casts them; for example, '900' sorts after '1000'.
         */
        private static final String CALENDAREVENTS_CREATE = "CREATE TABLE IF NOT EXISTS " + CALENDAREVENTS_TABLENAME + "("
            + "eventkey VARCHAR(50) NOT NULL,"
            + "progressivo INT NOT NULL DEFAULT 0,"
            + "deleted INT NOT NULL,"
            + "sourcetabname VARCHAR(50),"
            + "sourcereckey VARCHAR(50),"
            + "reckey VARCHAR(50),"
            + "tabname VARCHAR(50),"
            + "idri INT,"
            + "idi VARCHAR(255),"
            + "title VARCHAR(50),"
            + "description TEXT,"
            + "idd INT,"
            + "idq INT," // e.g.: INCARICHI.idq (if listdef): tbl_gen_istanze.idd
            + "startmillis VARCHAR(50)," // start in millisec (regional time of the device not server)
            + "endmillis VARCHAR(50)," // end in millisec (regional time of the device not server)
            + "color VARCHAR(50)," // store #rgb (e.g. #005e10)
            + "custom1 VARCHAR(50),"
            + "custom2 VARCHAR(50),"
            + "custom3 VARCHAR(50),"
            + "custom4 VARCHAR(50),"
            + "custom5 VARCHAR(50),"
            + "flag1 INT," // event calendar status? 0 = OPENED, 1 = CLOSED
            + "flag2 INT," // future use
            + "flag3 INT," // future use
            + "sendstatus INT,"
            + "modified INT DEFAULT 0,"
            + "PRIMARY KEY (eventkey)"
            + ")";

        private static final String CALENDAREVENTS_ADD_SENDSTATUS = "ALTER TABLE " + CALENDAREVENTS_TABLENAME + " ADD COLUMN sendstatus INT";

        /**
         * DROP without IF EXISTS: on a database that lacks the table it throws, and the version 13
         * upgrade catches and logs that before recreating the table. When the table does exist,
         * every stored event is discarded.
         */
        private static final String CALENDAREVENTS_DROP = "DROP TABLE " + CALENDAREVENTS_TABLENAME;

        /*
         * Table: CONFIG
         * descr: contains survey device settings
         */
        private static final String CONFIG_TABLENAME = "configtable";
        /**
         * paramname is the whole key, so each parameter has exactly one row, and writing a name
         * again targets the same row.
         */
        private static final String CONFIG_CREATE = "CREATE TABLE IF NOT EXISTS " + CONFIG_TABLENAME + "("
            + "paramname VARCHAR(50),"
            + "paramvalue VARCHAR(255),"
            + "modified INT," // no 'stable' value (deleted parameters will be removed)
            + "PRIMARY KEY	(paramname)"
            + ")";


        /*
         * Table: UID
         * descr: Identity Unique ID for survey device
         */
        private static final String UUID_TABLENAME = "uid";
        /**
         * Holds one integer uid per uidname, keyed by the name.
         */
        private static final String UUID_CREATE = "CREATE TABLE IF NOT EXISTS " + UUID_TABLENAME + "("
                + "uidname VARCHAR(30),"
                + "uid INT,"
                + "modified INT,"
                + "PRIMARY KEY	(uidname)"
                + ")";

        /*
         * Table: GPSTRACKER
         * descr: bookeeping GPS tracker entries
         */
        private static final String GPSTRACKER_TABLENAME = "gpstracker";
        /**
         * Keyed by millis stored as text, so two fixes carrying the same millis string collide on
         * the key.
         */
        private static final String GPSTRACKER_CREATE = "CREATE TABLE IF NOT EXISTS " + GPSTRACKER_TABLENAME + "("
                    + "millis VARCHAR(20),"
                    + "latitude DOUBLE,"
                    + "longitude DOUBLE,"
                    + "distance DOUBLE,"
                    + "altitude DOUBLE,"
                    + "speed DOUBLE,"
                    + "direction DOUBLE,"
                    + "sendstatus INT,"
                    + "modified INT,"
                    + "PRIMARY KEY	(millis)"
                    + ")";
        private static final String GPSTRACKER_ADD_SENDSTATUS = "ALTER TABLE " + GPSTRACKER_TABLENAME + " ADD COLUMN sendstatus INT";


        /*
         * Table: FILETOSEND
         * descr: book bookeeping files to send to server.
         *        idgr are the same as ANSWERSGROUPS.idgr
         *        progressivo dialog opened for a items with idi num progressive
         */
        private static final String FILETOSEND_TABLENAME = "filetosend";
        /**
         * All four key columns are NOT NULL, so none may be left out on insert. filetype uses the
         * codes in the comment on that column.
         */
        private static final String FILETOSEND_CREATE = "CREATE TABLE IF NOT EXISTS " + FILETOSEND_TABLENAME + "("
                + "idgr INT NOT NULL,"
                + "idq INT NOT NULL,"
                + "idd INT NOT NULL,"
                + "progressivo INT NOT NULL,"
                + "filepath VARCHAR(250)," // includes all uri generics (KeyValues-Param and the full path of file)
                + "filetype INT," // none = -1/front enabled = 1/take photo = 2/front disable = 3
                + "modified INT DEFAULT 0,"
                + "PRIMARY KEY (idd,idgr,idq,progressivo)"
                + ")";

        private static final String FILETOSEND_DROP = "DROP TABLE " + FILETOSEND_TABLENAME;

        /*
         * Table: TABGEN
         * descr: contains master data
         */
        private static final String TABGEN_TABLENAME = "tabgen";
        /**
         * Generic master-data store. tabname selects a logical table and reckey the record within
         * it, and there are twenty value columns of 100 characters each. The pair (tabname,
         * reckey) must be unique.
         */
        private static final String TABGEN_CREATE = "CREATE TABLE IF NOT EXISTS " + TABGEN_TABLENAME + "("
            + "tabname VARCHAR(20),"
            + "reckey VARCHAR(100),"
            + "val01 VARCHAR(100),"
            + "val02 VARCHAR(100),"
            + "val03 VARCHAR(100),"
            + "val04 VARCHAR(100),"
            + "val05 VARCHAR(100),"
            + "val06 VARCHAR(100),"
            + "val07 VARCHAR(100),"
            + "val08 VARCHAR(100),"
            + "val09 VARCHAR(100),"
            + "val10 VARCHAR(100),"
            + "val11 VARCHAR(100),"
            + "val12 VARCHAR(100),"
            + "val13 VARCHAR(100),"
            + "val14 VARCHAR(100),"
            + "val15 VARCHAR(100),"
            + "val16 VARCHAR(100),"
            + "val17 VARCHAR(100),"
            + "val18 VARCHAR(100),"
            + "val19 VARCHAR(100),"
            + "val20 VARCHAR(100),"
            + "modified INT,"
            + "PRIMARY KEY	(tabname,reckey)"
            + ")";

        /**
         * Index for lookups by val01 inside one tabname. IF NOT EXISTS lets both onCreate and the
         * version 5 upgrade run it without failing when it is already there.
         */
        private static final String TABGEN_INDEX_01 = "CREATE INDEX IF NOT EXISTS tabgen_01 "
                + "ON " + TABGEN_TABLENAME + "(tabname,val01)";

        /*
         * Table: TABGENACQ
         * descr: contains values to acquire/update without clear old values
         *		  if stable value = 0 reckey, val01 deletes old values into TABGEN
         *		  replace params (#reckey#, ...) in descrizione with current idi values
         */
        private static final String TABGENACQ_TABLENAME = "tabgenacq";

		/**
		 * Keyed by (idacq, idgracq). Both key columns are NOT NULL; acqorder and the ten custom
		 * columns are optional.
		 */
		private static final String TABGENACQ_CREATE = "CREATE TABLE IF NOT EXISTS " + TABGENACQ_TABLENAME + "("
            + "idgracq INT NOT NULL,"
            + "idacq INT NOT NULL,"
            + "acqorder INT,"
            + "descrizione VARCHAR(255),"
            + "tipo INT,"
            + "custom1 VARCHAR(50),"
            + "custom2 VARCHAR(50),"
            + "custom3 VARCHAR(50),"
            + "custom4 VARCHAR(50),"
            + "custom5 VARCHAR(50),"
            + "custom6 VARCHAR(50),"
            + "custom7 VARCHAR(50),"
            + "custom8 VARCHAR(50),"
            + "custom9 VARCHAR(50),"
            + "custom10 VARCHAR(50),"
            + "readonly INT,"
            + "modified INT DEFAULT 0,"
            + "PRIMARY KEY (idacq,idgracq)"
            + ")";
        /**
         * Used only by the version 5 upgrade, before the table is recreated, so any existing rows
         * are lost. When the table is absent, the thrown error is logged and the CREATE still
         * runs.
         */
        private static final String TABGENACQ_DROP = "DROP TABLE " + TABGENACQ_TABLENAME;

        /*
         * Table: TABGENDEF
         * descr: contains masterdata differents descriptions (labels for each field)
         *		  descval01 to descval10 MUST be set != '' !!!
         *		  any empty field cannot be displayed
         */
        private static final String TABGENDEF_TABLENAME = "tabgendef";
        /**
         * One row per tabname, holding up to twenty field labels plus idxvalkey and flag columns.
         * The table itself does not enforce the non-empty rule noted above.
         */
        private static final String TABGENDEF_CREATE = "CREATE TABLE IF NOT EXISTS " + TABGENDEF_TABLENAME + "("
            + "tabname VARCHAR(20),"
            + "tabdesc VARCHAR(30),"
            + "idxvalkey INT,"
            + "descval01 VARCHAR(30),"
            + "descval02 VARCHAR(30),"
            + "descval03 VARCHAR(30),"
            + "descval04 VARCHAR(30),"
            + "descval05 VARCHAR(30),"
            + "descval06 VARCHAR(30),"
            + "descval07 VARCHAR(30),"
            + "descval08 VARCHAR(30),"
            + "descval09 VARCHAR(30),"
            + "descval10 VARCHAR(30),"
            + "descval11 VARCHAR(30),"
            + "descval12 VARCHAR(30),"
            + "descval13 VARCHAR(30),"
            + "descval14 VARCHAR(30),"
            + "descval15 VARCHAR(30),"
            + "descval16 VARCHAR(30),"
            + "descval17 VARCHAR(30),"
            + "descval18 VARCHAR(30),"
            + "descval19 VARCHAR(30),"
            + "descval20 VARCHAR(30),"
            + "flag1 INT,"
            + "flag2 INT,"
            + "flag3 INT,"
            + "flag4 VARCHAR(255),"
            + "flag5 VARCHAR(255),"
            + "modified INT,"
            + "PRIMARY KEY	(tabname)"
            + ")";

         /*
          * Table: TABGENEXT
          * descr: contains values to acquire/update without clear old values
          */
         private static final String TABGENEXT_TABLENAME = "tabgenext";
         /**
          * Keyed by (tabname, reckey, idd), so the same master-data record can carry a different
          * defvalue per idd.
          */
         private static final String TABGENEXT_CREATE = "CREATE TABLE IF NOT EXISTS " + TABGENEXT_TABLENAME + "("
                 + "tabname VARCHAR(20),"
                 + "reckey VARCHAR(100),"
                 + "defvalue VARCHAR(250),"
                 + "idd INT,"
                 + "flag1 INT,"
                 + "flag2 INT,"
                 + "flag3 INT,"
                 + "flag4 VARCHAR(250),"
                 + "flag5 VARCHAR(250),"
                 + "modified INT,"
                 + "PRIMARY KEY	(tabname,reckey,idd)"
                 + ")";
         /**
          * Used by the version 3 upgrade to rebuild tabgenext; its rows are discarded, and a
          * missing table only produces a logged error.
          */
         private static final String TABGENEXT_DROP = "DROP TABLE " + TABGENEXT_TABLENAME;

         /**
          * These indexes are on tabgenext despite their tabgendef_ names. IF NOT EXISTS matches by
          * index name, so renaming them would add a second, duplicate index on databases that
          * already have these.
          */
         private static final String TABGENEXT_INDEX_1 = "CREATE INDEX IF NOT EXISTS tabgendef_1 "
                 + "ON " + TABGENEXT_TABLENAME + "(tabname,idd)";
         private static final String TABGENEXT_INDEX_2 = "CREATE INDEX IF NOT EXISTS tabgendef_2 "
                 + "ON " + TABGENEXT_TABLENAME + "(tabname,reckey)";


        /*
         * Table: TABGEN_FIRST
         * descr: contains values to check: acquire, insert, update, delete
         *		  Update IDENTITY only by runtime (add entries)
         */
        private static final String TABGENS1_TABLENAME = "tabgens1";
        /**
         * Keyed by (s1_tabname, s1_reckey, s1_rectype), so one master-data record can have one row
         * per record type. Every column carries the s1_ prefix, including the modified column
         * named in TABLE_TABGEN_FIRST_SEGMENT.
         */
        private static final String TABGENS1_CREATE = "CREATE TABLE IF NOT EXISTS " + TABGENS1_TABLENAME + "("
            + "s1_tabname VARCHAR(20),"
            + "s1_reckey VARCHAR(100),"
            + "s1_rectype VARCHAR(20),"
            + "s1_isupdated INT,"
            + "s1_val01 VARCHAR(255),"
            + "s1_val02 VARCHAR(255),"
            + "s1_val03 VARCHAR(255),"
            + "s1_val04 VARCHAR(255),"
            + "s1_val05 VARCHAR(155),"
            + "s1_val06 VARCHAR(100),"
            + "s1_val07 VARCHAR(100),"
            + "s1_val08 VARCHAR(100),"
            + "s1_val09 VARCHAR(100),"
            + "s1_val10 VARCHAR(100),"
            + "s1_downloadsync INT,"
            + "s1_modified INT,"
            + "PRIMARY KEY	(s1_tabname,s1_reckey,s1_rectype)"
            + ")";

        /**
         * Run by the version 30 upgrade. A database upgraded from version 1 gets tabgens1 from the
         * version 2 step with the current CREATE, which already has s1_downloadsync. The ALTER
         * then fails on the duplicate column, and that failure is only logged.
         */
        private static final String TABGENS1_ADD_C_DOWLOADSYNC = "ALTER TABLE " + TABGENS1_TABLENAME + " ADD COLUMN s1_downloadsync INT";

        /*
         * Table: TABGEN_LOCAL_SORTORDER
         * descr: content local sortorder value
         */
        private static final String TABGEN_LOCAL_SORTORDER_TABLENAME = "tabgen_local_sortorder";
        /**
         * Every column except modified is NOT NULL. The four-part key stores one local sort
         * position per record, table, question and questionnaire.
         */
        private static final String TABGEN_LOCAL_SORTORDER_CREATE = "CREATE TABLE IF NOT EXISTS " + TABGEN_LOCAL_SORTORDER_TABLENAME + "("
            + "ls_tabname VARCHAR(20) NOT NULL,"
            + "ls_reckey VARCHAR(100) NOT NULL,"
            + "ls_idq INT NOT NULL,"
            + "ls_idd INT NOT NULL,"
            + "ls_sortorder INT NOT NULL,"
            + "modified INT DEFAULT 0,"
            + "PRIMARY KEY(ls_idd,ls_idq,ls_reckey,ls_tabname)"
            + ")";

        /*
         * Table: QUESTIONNAIRES
         * descr: contains questionnaires or forms header to fill data inputs
         */
        private static final String QUESTIONNAIRES_TABLENAME = "questionnaires";
        /**
         * One header row per idq. enable and lang are stored as given.
         */
        private static final String QUESTIONNAIRES_CREATE = "CREATE TABLE IF NOT EXISTS " + QUESTIONNAIRES_TABLENAME + "("
            + "idq INT,"
            + "descrizione VARCHAR(250),"
            + "lang VARCHAR(10),"
            + "enable INT,"
            + "modified INT,"
            + "PRIMARY KEY	(idq)"
            + ")";

        /*
         * Table: QUESTIONNAIRESEXT
         * descr: contains extended questionnaires or forms header media data
         */
        private static final String QUESTIONNAIRESEXT_TABLENAME = "questionnairesext";
        /**
         * Keyed by idq like questionnaires, so each questionnaire has at most one row of extra
         * media and flag data.
         */
        private static final String QUESTIONNAIRESEXT_CREATE = "CREATE TABLE IF NOT EXISTS " + QUESTIONNAIRESEXT_TABLENAME + "("
                + "idq INT,"
                + "img TEXT,"
                + "flag1 INT,"
                + "flag2 INT,"
                + "flag3 INT,"
                + "flag4 VARCHAR(250),"
                + "flag5 VARCHAR(250),"
                + "modified INT,"
                + "PRIMARY KEY	(idq)"
                + ")";

        /*
         * Table: QUESTIONNAIRESGROUPS
         * descr: contains questionnaires or forms group
         */
        private static final String QUESTIONNAIRESGROUPS_TABLENAME = "questionnairesgroups";
        /**
         * One row per idqg. idqlist holds the member questionnaires as a single text value of up
         * to 400 characters rather than as separate rows.
         */
        private static final String QUESTIONNAIRESGROUPS_CREATE = "CREATE TABLE IF NOT EXISTS " + QUESTIONNAIRESGROUPS_TABLENAME + "("
                + "idqg INT NOT NULL,"
                + "descrizione VARCHAR(250),"
                + "img TEXT,"
                + "idqlist VARCHAR(400),"
                + "flag1 INT,"
                + "flag2 INT,"
                + "flag3 INT,"
                + "flag4 VARCHAR(250),"
                + "flag5 VARCHAR(250),"
                + "modified INT DEFAULT 0,"
                + "PRIMARY KEY (idqg)"
                + ")";
        private static final String QUESTIONNAIRESGROUPS_DROP = "DROP TABLE " + QUESTIONNAIRESGROUPS_TABLENAME;


        /*
         * Table: QUESTIONNAIRESDRAFTS
         * descr: contains auto saved questionnaires or forms header to fill data inputs
         */
        private static final String QUESTIONNAIRESDRAFTS_TABLENAME = "questionnairesdrafts";
        /**
         * Keyed by (iddr, idq), so a questionnaire can have several drafts told apart by iddr.
         */
        private static final String QUESTIONNAIRESDRAFTS_CREATE = "CREATE TABLE IF NOT EXISTS " + QUESTIONNAIRESDRAFTS_TABLENAME + "("
                + "idq INT NOT NULL,"
                + "iddr INT NOT NULL,"
                + "datetime VARCHAR(14),"
                + "descrizione VARCHAR(250)," // associated text to the draft
                + "custom1 VARCHAR(50),"
                + "custom2 VARCHAR(50),"
                + "custom3 VARCHAR(50),"
                + "custom4 VARCHAR(50),"
                + "custom5 VARCHAR(50),"
                + "custom6 VARCHAR(50),"
                + "custom7 VARCHAR(50),"
                + "custom8 VARCHAR(50),"
                + "custom9 VARCHAR(50),"
                + "custom10 VARCHAR(50),"
                + "modified INT DEFAULT 0,"
                + "PRIMARY KEY (iddr,idq)"
                + ")";

        /*
         * Table: QUESTIONS
         * descr: contains questionnaires items
         */
        private static final String QUESTIONS_TABLENAME = "questions";
        /**
         * Keyed by (idq, idd): one row per item of a questionnaire. condizioneP1, azioneP1 and the
         * related columns use a capital P, while TABLE_QUESTIONS lists them in lower case. SQLite
         * matches column names without regard to case, so both spellings refer to the same
         * columns.
         */
        private static final String QUESTIONS_CREATE = "CREATE TABLE IF NOT EXISTS " + QUESTIONS_TABLENAME + "("
            + "idq INT,"
            + "idd INT,"
            + "descrizione VARCHAR(250),"
            + "tipo INT,"
            + "idri INT,"
            + "qorder INT,"
            + "valdef VARCHAR(250),"
            + "required INT,"
            + "condizioneval VARCHAR(15)," // se idcond specificato: non richiesto sarà = empty, con value valorizzato il campo idelement dovrà contenere unaspecifica condizione per abilitare la domanda corrente (idelement valorizzato sarà valutato poter eseguire la regola logica)
            + "condizione VARCHAR(100),"	// Cosa gestire? Tipo di cacolo regola (min,max,perc) | operator logici (=,>,<,between) | valore dichiarato o dinamico da domanda domamda (idd)
            + "condizioneP1 VARCHAR(50)," // pannello 1
            + "condizioneP2 VARCHAR(50)," // pannello 2
            + "azione VARCHAR(10),"
            + "azioneelse VARCHAR(10),"
            + "azioneP1 VARCHAR(50)," // pannello 1
            + "azioneP2 VARCHAR(50)," // pannello 2
            + "azioneelseP1 VARCHAR(50)," // pannello 1
            + "azioneelseP2 VARCHAR(50)," // pannello 2
            // custom
            + "custom1 TEXT,"
            + "custom2 TEXT,"
            + "custom3 TEXT,"
            + "custom4 TEXT,"
            + "custom5 TEXT,"
            + "modified INT,"
            + "PRIMARY KEY	(idq,idd)"
            + ")";

        /**
         * Columns added by the version 31 upgrade. They are TEXT with no default, so question rows
         * that already exist get NULL in all five.
         */
        private static final String QUESTIONS_ADD_CUSTOM1 = "ALTER TABLE " + QUESTIONS_TABLENAME + " ADD COLUMN custom1 TEXT";
        private static final String QUESTIONS_ADD_CUSTOM2 = "ALTER TABLE " + QUESTIONS_TABLENAME + " ADD COLUMN custom2 TEXT";
        private static final String QUESTIONS_ADD_CUSTOM3 = "ALTER TABLE " + QUESTIONS_TABLENAME + " ADD COLUMN custom3 TEXT";
        private static final String QUESTIONS_ADD_CUSTOM4 = "ALTER TABLE " + QUESTIONS_TABLENAME + " ADD COLUMN custom4 TEXT";
        private static final String QUESTIONS_ADD_CUSTOM5 = "ALTER TABLE " + QUESTIONS_TABLENAME + " ADD COLUMN custom5 TEXT";

        /*
         * Table: QUESTIONSEXT
         * descr: contains required questionnaires items extra data
         */
        private static final String QUESTIONSEXT_TABLENAME = "questionsext";
        /**
         * Keyed by (idd, idq, type), so each item has at most one row per type value.
         */
        private static final String QUESTIONSEXT_CREATE = "CREATE TABLE IF NOT EXISTS " + QUESTIONSEXT_TABLENAME + "("
                + "idq INT NOT NULL,"
                + "idd INT NOT NULL,"
                + "type INT NOT NULL," // 01 = SETTINGS | 02 = ALERTS | 03 = MAGIC
                + "data01 TEXT,"
                + "data02 TEXT,"
                + "data03 TEXT,"
                + "data04 TEXT,"
                + "data05 TEXT,"
                + "modified INT DEFAULT 0,"
                + "PRIMARY KEY (idd,idq,type)"
                + ")";

        /*
         * Table: QUESTIONSACTIONS
         * descr: contains required questionnaires actions
         */
        private static final String QUESTIONSACTIONS_TABLENAME = "questionsactions";
        /**
         * Keyed by (ida, idd, idq), so an item can have several actions. action and descrizione
         * are NOT NULL and must be supplied on insert.
         */
        private static final String QUESTIONSACTIONS_CREATE = "CREATE TABLE IF NOT EXISTS " + QUESTIONSACTIONS_TABLENAME + "("
            + "idq INT NOT NULL,"
            + "idd INT NOT NULL,"
            + "ida INT NOT NULL,"
            + "action VARCHAR(50) NOT NULL,"
            + "actionp1 VARCHAR(50)," // pannello 1
            + "actionp2 VARCHAR(50)," // pannello 2
            + "descrizione VARCHAR(50) NOT NULL,"
            + "img TEXT,"
            + "custom1 VARCHAR(50),"
            + "custom2 VARCHAR(50),"
            + "custom3 VARCHAR(50),"
            + "custom4 VARCHAR(50),"
            + "custom5 VARCHAR(50),"
            + "custom6 VARCHAR(50),"
            + "custom7 VARCHAR(50),"
            + "custom8 VARCHAR(50),"
            + "custom9 VARCHAR(50),"
            + "custom10 VARCHAR(50),"
            + "modified INT DEFAULT 0,"
            + "PRIMARY KEY (ida,idd,idq)"
            + ")";

        /*
         * Table: ANSWERSITEMS
         * descr: contains answers items
         */
        private static final String ANSWERSITEMS_TABLENAME = "answersitems";
        /**
         * Keyed by (idri, idi); itemorder and varreturn are plain columns.
         */
        private static final String ANSWERSITEMS_CREATE = "CREATE TABLE IF NOT EXISTS " + ANSWERSITEMS_TABLENAME + "("
            + "idri INT,"
            + "idi INT,"
            + "itemorder INT,"
            + "varreturn VARCHAR(10),"
            + "descrizione VARCHAR(255),"
            + "modified INT,"
            + "PRIMARY KEY (idri,idi)"
            + ")";

        /*
         * Table: TABBARS
         * descr: contains tab's
         */
        private static final String TABBARS_TABLENAME = "tabbars";
        /**
         * Unlike the other CREATE statements, this one has no IF NOT EXISTS. Running it against a
         * database that already has tabbars throws, which the version 29 upgrade catches and logs.
         */
        private static final String TABBARS_CREATE =  "CREATE TABLE " + TABBARS_TABLENAME + "("
                + "idtb INT NOT NULL,"
                + "idt INT NOT NULL,"
                + "tabname VARCHAR(50) NOT NULL,"
                + "img TEXT,"
                + "custom1 VARCHAR(50),"
                + "custom2 VARCHAR(50),"
                + "custom3 VARCHAR(50),"
                + "custom4 VARCHAR(50),"
                + "custom5 VARCHAR(50),"
                + "custom6 VARCHAR(50),"
                + "custom7 VARCHAR(50),"
                + "custom8 VARCHAR(50),"
                + "custom9 VARCHAR(50),"
                + "custom10 VARCHAR(50),"
                + "modified INT DEFAULT 0,"
                + "PRIMARY KEY (idt,idtb)"
                + ")";

        /*
         * Table: TRANSLATIONS
         * descr: contains translation strings
         */
        private static final String TRANSLATIONS_TABLENAME = "translations";
        /**
         * The key spans id, idt, idk, lang and tipo, so each item can have one translation per
         * language and type. idk is NOT NULL, which is why the version 25 copy must supply a value
         * for it.
         */
        private static final String TRANSLATIONS_CREATE = "CREATE TABLE IF NOT EXISTS " + TRANSLATIONS_TABLENAME + "("
                + "id INT NOT NULL,"
                + "idt INT NOT NULL," // 1 = QUESTIONARI | 2 = INFODOCUMENTALI | 3 = INCARICHI | ....
                + "idk VARCHAR(50) NOT NULL," // identifica il veicolo di classificazione del record da tradurre (nel caso dei questionari il valore sarà 'DEFAULT')
                + "tipo INT NOT NULL," // 1 = MODULO (idt = 1) DESCRIZIONE RIGA
                + "lang VARCHAR(50) NOT NULL,"
                + "translation VARCHAR(255)," // ANNO | REVISIONE | DESCRIZIONE
                + "custom1 VARCHAR(255),"
                + "custom2 VARCHAR(255),"
                + "custom3 VARCHAR(255),"
                + "custom4 VARCHAR(255),"
                + "custom5 VARCHAR(255),"
                + "modified INT,"
                + "PRIMARY KEY(id,idt,idk,lang,tipo)"
                + ")";


        /*
         * Table: SCRIPTS
         * descr: contains scripts code to manage or run instrunction to run processes
         */
        private static final String SCRIPTS_TABLENAME = "scripts";
        /**
         * Keyed by (idd, idq, idref, type), so a question can hold separate scripts per idref and
         * type.
         */
        private static final String SCRIPTS_CREATE = "CREATE TABLE IF NOT EXISTS " + SCRIPTS_TABLENAME + "("
                + "idq INT NOT NULL,"
                + "idd INT NOT NULL,"
                + "type INT NOT NULL," // 1 = SCRIPT
                + "idref INT NOT NULL," // identifica l'origine della sintassi scripts se è stata attatata a specifiche righe di quella domanda o altro (0 default domanda al 1° step)
                + "script TEXT," // syntax code instruction
                + "custom1 VARCHAR(50),"
                + "custom2 VARCHAR(50),"
                + "custom3 VARCHAR(50),"
                + "custom4 VARCHAR(50),"
                + "custom5 VARCHAR(50),"
                + "modified INT DEFAULT 0,"
                + "PRIMARY KEY (idd,idq,idref,type)"
                + ")";

        /**
         * Used by the version 14 upgrade. An upgrade from below 8 first creates scripts in the
         * version 8 step, then drops and recreates it here. From 8 to 13, any stored scripts are
         * lost.
         */
        private static final String SCRIPTS_DROP = "DROP TABLE " + SCRIPTS_TABLENAME;

        /*
         * Table: PARAMTABLE
         * descr: contains parametrized data or preference data (useful to store by user settings or all parametrized data)
         */
        private static final String PARAMTABLE_TABLENAME = "paramtable";
        /**
         * Keyed by (paramcategory, paramname). Under SQLite type affinity, LONG columns get
         * NUMERIC affinity and DOUBLE columns get REAL, while the VARCHAR columns are TEXT.
         */
        private static final String PARAMTABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + PARAMTABLE_TABLENAME + "("
            + "paramcategory VARCHAR(50) NOT NULL," // DEVICE | DATA | MDC | ...
            + "paramname VARCHAR(250) NOT NULL,"
            + "paramvalue VARCHAR(250),"
            + "custom1 VARCHAR(250)," // STRING
            + "custom2 VARCHAR(250)," // STRING
            + "custom3 VARCHAR(250)," // STRING
            + "custom4 VARCHAR(250)," // STRING
            + "custom5 VARCHAR(250)," // STRING
            + "custom6 LONG,"
            + "custom7 LONG,"
            + "custom8 LONG,"
            + "custom9 DOUBLE,"
            + "custom10 DOUBLE,"
            + "modified INT DEFAULT 0," // no 'stable' value (deleted parameters will be removed)
            + "PRIMARY KEY (paramcategory,paramname)"
            + ")";


        /*
         * Table: NOTIFICATIONHISTORY
         * descr: contains received notifications
         */
        private static final String NOTIFICATIONHISTORY_TABLENAME = "notificationhistory";

        /**
         * Keyed by dttime alone, so two notifications stored with the same dttime string collide
         * on the key.
         */
        private static final String NOTIFICATIONHISTORY_CREATE = "CREATE TABLE IF NOT EXISTS " + NOTIFICATIONHISTORY_TABLENAME + "("
                    + "dttime VARCHAR(14) NOT NULL,"
                    + "message VARCHAR(1000),"
                    + "custom1 VARCHAR(50)," // #title notification
                    + "custom2 VARCHAR(50)," // #text notification
                    + "custom3 VARCHAR(50),"
                    + "custom4 VARCHAR(50),"
                    + "custom5 VARCHAR(50),"
                    + "modified INT DEFAULT 0,"
                    + "PRIMARY KEY (dttime)"
                    + ")";



        /**
         * Opens the file named by getDatabaseName() at DATABASE_VERSION. The password argument
         * comes from getPassword() only when isEncryptedDb() is true; otherwise it is an empty
         * string. It is built inside open(), after the outer constructor has set mContext.
         */
        DbOpenHelper(Context context) {
            super(context, AppDb.this.getDatabaseName(), AppDb.this.isEncryptedDb() ? AppDb.this.getPassword() : "", DATABASE_VERSION);
        }

        /**
         * Returns the writable connection from the base helper; open() stores it in mSqLiteDb.
         */
        public SQLiteDatabase openDataBase() {
            return this.getWritableDatabase();
        }

        /**
         * Builds the complete current schema on a new database. It logs every CREATE first and
         * then executes them in order. Nothing here is caught, so a failing statement ends the
         * method and leaves the later tables uncreated. The CREATE strings already contain every
         * column the ALTER steps add, so a fresh database needs no upgrade block.
         * ACTIONLOG_CREATE, DCPERSISTENCE_CREATE and MAGICDATA_CREATE are constants declared
         * further down, which Java allows in a method body.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Create all tables
            Logger.d(TAG, "onCreate");
            Logger.d(ANSWERS_CREATE);
            Logger.d(ANSWERSEXT_CREATE);
            Logger.d(ANSWERSGROUPS_CREATE);
            Logger.d(ANSWERSITEMS_CREATE);
            Logger.d(CONFIG_CREATE);
            Logger.d(GPSTRACKER_CREATE);
            Logger.d(QUESTIONNAIRES_CREATE);
            Logger.d(QUESTIONNAIRESEXT_CREATE);
            Logger.d(QUESTIONNAIRESGROUPS_CREATE);
            Logger.d(QUESTIONNAIRESDRAFTS_CREATE);
            Logger.d(QUESTIONS_CREATE);
            Logger.d(QUESTIONSEXT_CREATE);
            Logger.d(QUESTIONSACTIONS_CREATE);
            Logger.d(TABGEN_CREATE);
            Logger.d(TABGENS1_CREATE);
            Logger.d(TABGENDEF_CREATE);
            Logger.d(TABGENEXT_CREATE);
            Logger.d(TABGENACQ_CREATE);
            Logger.d(TABGEN_LOCAL_SORTORDER_CREATE);
            Logger.d(FILETOSEND_CREATE);
            Logger.d(UUID_CREATE);
            Logger.d(TRANSLATIONS_CREATE);
            Logger.d(SCRIPTS_CREATE);
            Logger.d(PARAMTABLE_CREATE);
            Logger.d(CALENDAREVENTS_CREATE);
            Logger.d(NOTIFICATIONHISTORY_CREATE);
            Logger.d(ANSWERSEXTRA_CREATE);
            Logger.d(ACTIONLOG_CREATE);
            Logger.d(DCPERSISTENCE_CREATE);
            Logger.d(MAGICDATA_CREATE);
            Logger.d(TABBARS_CREATE);

            db.execSQL(ANSWERS_CREATE);
            db.execSQL(ANSWERSEXT_CREATE);
            db.execSQL(ANSWERSGROUPS_CREATE);
            db.execSQL(ANSWERSITEMS_CREATE);
            db.execSQL(CONFIG_CREATE);
            db.execSQL(GPSTRACKER_CREATE);
            db.execSQL(QUESTIONNAIRES_CREATE);
            db.execSQL(QUESTIONNAIRESEXT_CREATE);
            db.execSQL(QUESTIONNAIRESGROUPS_CREATE);
            db.execSQL(QUESTIONNAIRESDRAFTS_CREATE);
            db.execSQL(QUESTIONS_CREATE);
            db.execSQL(QUESTIONSEXT_CREATE);
            db.execSQL(QUESTIONSACTIONS_CREATE);
            db.execSQL(TABGEN_CREATE);
            // Each index statement follows its table's CREATE, because an index cannot be created
            // on a table that does not exist yet.
            db.execSQL(TABGEN_INDEX_01);
            db.execSQL(TABGENS1_CREATE);
            db.execSQL(TABGENDEF_CREATE);
            db.execSQL(TABGENEXT_CREATE);
            db.execSQL(TABGENEXT_INDEX_1);
            db.execSQL(TABGENEXT_INDEX_2);
            db.execSQL(TABGENACQ_CREATE);
            db.execSQL(TABGEN_LOCAL_SORTORDER_CREATE);
            db.execSQL(FILETOSEND_CREATE);
            db.execSQL(UUID_CREATE);
            db.execSQL(TRANSLATIONS_CREATE);
            db.execSQL(SCRIPTS_CREATE);
            db.execSQL(PARAMTABLE_CREATE);
            db.execSQL(CALENDAREVENTS_CREATE);
            db.execSQL(NOTIFICATIONHISTORY_CREATE);
            db.execSQL(ANSWERSEXTRA_CREATE);
            db.execSQL(ACTIONLOG_CREATE);
            db.execSQL(DCPERSISTENCE_CREATE);
            db.execSQL(MAGICDATA_CREATE);
            db.execSQL(TABBARS_CREATE);

            Logger.d(TAG, "onCreate done.");
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            /*
             * Note:
             * Do not add any table manage
             *
             * */
        }

        /**
         * Upgrades step by step. The blocks are separate ifs, not else-ifs, so every block whose
         * bound exceeds oldVersion runs, oldest first; from version 28, for example, the blocks
         * for 29, 30, 31 and 32 run in turn. Versions with no block of their own (4, 12, 17 to 19,
         * 27 and 28) simply fall through to the next bound. Each statement sits in its own try, so
         * an already existing table or column is logged and the remaining statements still run.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Create the new tables
            // Check version for upgrade
            if (oldVersion < 2) {
                // Add tabgens1 table
                try {
                    // The version 2 step adds tabgens1. IF NOT EXISTS makes the statement harmless
                    // if the table is already present.
                    Logger.d(TAG, "onUpgrade " + TABGENS1_CREATE);
                    db.execSQL(TABGENS1_CREATE);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
            // The version 3 step rebuilds tabgenext from scratch, discarding its rows. The DROP
            // and the CREATE each have their own try, so a missing table does not stop the
            // recreate.
            if (oldVersion < 3) {
                try {
                    Logger.d(TAG, "onUpgrade " + TABGENEXT_DROP);
                    db.execSQL(TABGENEXT_DROP);
                } catch (Exception e) {
                    Logger.e(e);
                }

                try {
                    Logger.d(TAG, "onUpgrade " + TABGENEXT_CREATE);
                    db.execSQL(TABGENEXT_CREATE);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
            // The version 5 step adds questionnairesgroups, rebuilds tabgenacq empty and creates
            // the three indexes. The index statements use IF NOT EXISTS, so they succeed whether
            // or not the indexes already exist.
            if (oldVersion < 5) {
                // Add table
                try {
                    Logger.d(TAG, "onUpgrade " + QUESTIONNAIRESGROUPS_CREATE);
                    db.execSQL(QUESTIONNAIRESGROUPS_CREATE);
                } catch (Exception e) {
                    Logger.e(e);
                }

                // Drop + add tabgenacq
                try {
                    Logger.d(TAG, "onUpgrade " + TABGENACQ_DROP);
                    db.execSQL(TABGENACQ_DROP);
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    Logger.d(TAG, "onUpgrade " + TABGENACQ_CREATE);
                    db.execSQL(TABGENACQ_CREATE);
                } catch (Exception e) {
                    Logger.e(e);
                }

                // Add index
                try {
                    Logger.d(TAG, "onUpgrade " + TABGENEXT_INDEX_1);
                    db.execSQL(TABGENEXT_INDEX_1);
                } catch (Exception e) {
                    Logger.e(e);
                }

                try {
                    Logger.d(TAG, "onUpgrade " + TABGENEXT_INDEX_2);
                    db.execSQL(TABGENEXT_INDEX_2);
                } catch (Exception e) {
                    Logger.e(e);
                }

                try {
                    Logger.d(TAG, "onUpgrade " + TABGEN_INDEX_01);
                    db.execSQL(TABGEN_INDEX_01);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
            // The version 6 step adds two tables. CREATE TABLE IF NOT EXISTS leaves an existing
            // table exactly as it is, so it never changes the columns of a table that is already
            // there.
            if (oldVersion < 6) {
                // Add table
                try {
                    Logger.d(TAG, "onUpgrade " + QUESTIONNAIRESDRAFTS_CREATE);
                    db.execSQL(QUESTIONNAIRESDRAFTS_CREATE);
                } catch (Exception e) {
                    Logger.e(e);
                }
                // Add table
                try {
                    Logger.d(TAG, "onUpgrade " + QUESTIONSACTIONS_CREATE);
                    db.execSQL(QUESTIONSACTIONS_CREATE);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
            if (oldVersion < 7) {
                // Add table
                try {
                    Logger.d(TAG, "onUpgrade " + TRANSLATIONS_CREATE);
                    db.execSQL(TRANSLATIONS_CREATE);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
            if (oldVersion < 8) {
                // Add table
                try {
                    Logger.d(TAG, "onUpgrade " + SCRIPTS_CREATE);
                    db.execSQL(SCRIPTS_CREATE);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
            if (oldVersion < 9) {
                // Add table
                try {
                    Logger.d(TAG, "onUpgrade " + FILETOSEND_CREATE);
                    db.execSQL(FILETOSEND_CREATE);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
            if (oldVersion < 10) {
                // Add table
                try {
                    Logger.d(TAG, "onUpgrade " + PARAMTABLE_CREATE);
                    db.execSQL(PARAMTABLE_CREATE);
                } catch (Exception e) {
                    Logger.e(e);
                }

            }
            if (oldVersion < 11) {
                // Add table
                try {
                    Logger.d(TAG, "onUpgrade " + CALENDAREVENTS_CREATE);
                    db.execSQL(CALENDAREVENTS_CREATE);
                } catch (Exception e) {
                    Logger.e(e);
                }

            }
            // Recreates calendarevents with the current definition. From below 11, the block above
            // has just created the table, so it stays empty either way. From 11 or 12, any stored
            // events are lost.
            if (oldVersion < 13) {
                // Remove and add table
                try {
                    Logger.d(TAG, "onUpgrade " + CALENDAREVENTS_DROP);
                    db.execSQL(CALENDAREVENTS_DROP);
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    Logger.d(TAG, "onUpgrade " + CALENDAREVENTS_CREATE);
                    db.execSQL(CALENDAREVENTS_CREATE);
                } catch (Exception e) {
                    Logger.e(e);
                }

            }
            // The version 14 step drops and recreates scripts with the current key (idd, idq,
            // idref, type), losing any existing rows.
            if (oldVersion < 14) {
                // Remove add table
                try {
                    Logger.d(TAG, "onUpgrade " + SCRIPTS_DROP);
                    db.execSQL(SCRIPTS_DROP);
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    Logger.d(TAG, "onUpgrade " + SCRIPTS_CREATE);
                    db.execSQL(SCRIPTS_CREATE);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
            // The version 15 step rebuilds filetosend. Starting from 8, the version 9 step creates
            // it and this step immediately drops and recreates it. Starting from 9 to 14, files
            // already queued in the table are lost.
            if (oldVersion < 15) {
                // Remove add table
                try {
                    Logger.d(TAG, "onUpgrade " + FILETOSEND_DROP);
                    db.execSQL(FILETOSEND_DROP);
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    Logger.d(TAG, "onUpgrade " + FILETOSEND_CREATE);
                    db.execSQL(FILETOSEND_CREATE);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
            if (oldVersion < 16) {
                // Add table
                try {
                    Logger.d(TAG, "onUpgrade " + NOTIFICATIONHISTORY_CREATE);
                    db.execSQL(NOTIFICATIONHISTORY_CREATE);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
            // The version 20 step adds answersextra from the current CREATE, which already
            // includes sendstatus, so the version 32 ALTER for this table then fails and is only
            // logged.
            if (oldVersion < 20) {
                // Add table
                try {
                    Logger.d(TAG, "onUpgrade " + ANSWERSEXTRA_CREATE);
                    db.execSQL(ANSWERSEXTRA_CREATE);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
            if (oldVersion < 21) {
                // Add table
                try {
                    Logger.d(TAG, "onUpgrade " + QUESTIONSEXT_CREATE);
                    db.execSQL(QUESTIONSEXT_CREATE);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
            if (oldVersion < 22) {
                try {
                    Logger.d(TAG, "onUpgrade " + TABGEN_LOCAL_SORTORDER_CREATE);
                    db.execSQL(TABGEN_LOCAL_SORTORDER_CREATE);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
            if (oldVersion < 23) {
                try {
                    Logger.d(TAG, "onUpgrade " + ACTIONLOG_CREATE);
                    db.execSQL(ACTIONLOG_CREATE);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
			
			// The version 24 step applies the six answersgroups ALTERs. Columns come out in ALTER
			// order after the existing ones, which differs from the CREATE order; that only
			// matters to code reading columns by position.
			if (oldVersion < 24) {
                try {
                    Logger.d(TAG, "onUpgrade " + ANSWERSGROUPS_ADD_C_LOCATION);
                    db.execSQL(ANSWERSGROUPS_ADD_C_LOCATION);
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    Logger.d(TAG, "onUpgrade " + ANSWERSGROUPS_ADD_C_CUSTOM1);
                    db.execSQL(ANSWERSGROUPS_ADD_C_CUSTOM1);
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    Logger.d(TAG, "onUpgrade " + ANSWERSGROUPS_ADD_C_CUSTOM2);
                    db.execSQL(ANSWERSGROUPS_ADD_C_CUSTOM2);
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    Logger.d(TAG, "onUpgrade " + ANSWERSGROUPS_ADD_C_CUSTOM3);
                    db.execSQL(ANSWERSGROUPS_ADD_C_CUSTOM3);
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    Logger.d(TAG, "onUpgrade " + ANSWERSGROUPS_ADD_C_CUSTOM4);
                    db.execSQL(ANSWERSGROUPS_ADD_C_CUSTOM4);
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    Logger.d(TAG, "onUpgrade " + ANSWERSGROUPS_ADD_C_CUSTOM5);
                    db.execSQL(ANSWERSGROUPS_ADD_C_CUSTOM5);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
			// Rebuilds translations so idk becomes part of the key. It renames the old table,
			// creates the new one, copies every row with an empty idk, and drops the old copy. All
			// four statements share one try, so a failure part way stops the rest. If the copy
			// fails, for instance, translations_OLD stays in place next to a new, empty
			// translations table.
			if (oldVersion < 25) {
				try {
					final String rename = "ALTER TABLE " + TRANSLATIONS_TABLENAME + " RENAME TO " + TRANSLATIONS_TABLENAME + "_OLD";
					Logger.d(TAG, "onUpgrade " + rename);
                    db.execSQL(rename);

					// Add colonna 'idk' e query per riempire con valori di default la nuova colonna dati dalla tabella old
					Logger.d(TAG, "onUpgrade " + TRANSLATIONS_CREATE);
                    db.execSQL(TRANSLATIONS_CREATE);
					
					final String obj_name = TRANSLATIONS_TABLENAME;
					final String obj_name_old = TRANSLATIONS_TABLENAME + "_OLD";
					final String sql;
					// Columns are matched by position, so the INSERT list and the SELECT list must
					// stay in the same order. The literal in third place fills idk for every
					// copied row.
					sql = "INSERT INTO " + obj_name + " (id, idt, idk, tipo, lang, translation, custom1, custom2," 
					+ " custom3, custom4, custom5, modified) SELECT id, idt, '', tipo, lang, translation," 
					+ " custom1, custom2, custom3, custom4, custom5, modified FROM " + obj_name_old;
                    Logger.d(TAG, "onUpgrade " + sql);
                    db.execSQL(sql);

					// Reached only after the copy has succeeded, because an exception in the copy
					// jumps straight to the catch.
					final String dropTabellaOLD = "DROP TABLE " + TRANSLATIONS_TABLENAME + "_OLD";
					Logger.d(TAG, "onUpgrade " + dropTabellaOLD);
                    db.execSQL(dropTabellaOLD); // DROP Table temp
					
                } catch (Exception e) {
                    Logger.e(e); 
                }
				
			}
            if (oldVersion < 26) {
                try {
                    Logger.d(TAG, "onUpgrade " + DCPERSISTENCE_CREATE);
                    db.execSQL(DCPERSISTENCE_CREATE);
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    Logger.d(TAG, "onUpgrade " + MAGICDATA_CREATE);
                    db.execSQL(MAGICDATA_CREATE);
                } catch (Exception e) {
                    Logger.e(e);
                }

            }
            // TABBARS_CREATE has no IF NOT EXISTS, so on a database that already has tabbars this
            // statement throws, and the error is only logged.
            if (oldVersion < 29) {
                try {
                    Logger.d(TAG, "onUpgrade " + TABBARS_CREATE);
                    db.execSQL(TABBARS_CREATE);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
            // The version 30 step adds s1_downloadsync. It fails harmlessly, with a log entry,
            // when tabgens1 was created by the version 2 step with the current definition.
            if (oldVersion < 30) {
                try {
                    Logger.d(TAG, "onUpgrade " + TABGENS1_ADD_C_DOWLOADSYNC);
                    db.execSQL(TABGENS1_ADD_C_DOWLOADSYNC);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }

            // The version 31 step adds the five custom columns to questions one at a time. Each
            // has its own try, so an existing column does not stop the rest.
            if (oldVersion < 31) {
                try {
                    Logger.d(TAG, "onUpgrade " + QUESTIONS_ADD_CUSTOM1);
                    db.execSQL(QUESTIONS_ADD_CUSTOM1);
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    Logger.d(TAG, "onUpgrade " + QUESTIONS_ADD_CUSTOM2);
                    db.execSQL(QUESTIONS_ADD_CUSTOM2);
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    Logger.d(TAG, "onUpgrade " + QUESTIONS_ADD_CUSTOM3);
                    db.execSQL(QUESTIONS_ADD_CUSTOM3);
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    Logger.d(TAG, "onUpgrade " + QUESTIONS_ADD_CUSTOM4);
                    db.execSQL(QUESTIONS_ADD_CUSTOM4);
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    Logger.d(TAG, "onUpgrade " + QUESTIONS_ADD_CUSTOM5);
                    db.execSQL(QUESTIONS_ADD_CUSTOM5);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }

            // Adds sendstatus to eight tables. Tables that an earlier step in the same upgrade
            // created from the current CREATE text already have the column. Upgrading from 12, for
            // example, the version 13 step rebuilds calendarevents with sendstatus, so
            // CALENDAREVENTS_ADD_SENDSTATUS fails here and is only logged.
            if (oldVersion < 32) {

                try {
                    Logger.d(TAG, "onUpgrade " + ANSWERS_ADD_SENDSTATUS);
                    db.execSQL(ANSWERS_ADD_SENDSTATUS);
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    Logger.d(TAG, "onUpgrade " + ANSWERSEXT_ADD_SENDSTATUS);
                    db.execSQL(ANSWERSEXT_ADD_SENDSTATUS);
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    Logger.d(TAG, "onUpgrade " + ANSWERSGROUPS_ADD_SENDSTATUS);
                    db.execSQL(ANSWERSGROUPS_ADD_SENDSTATUS);
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    Logger.d(TAG, "onUpgrade " + ANSWERSEXTRA_ADD_SENDSTATUS);
                    db.execSQL(ANSWERSEXTRA_ADD_SENDSTATUS);
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    Logger.d(TAG, "onUpgrade " + CALENDAREVENTS_ADD_SENDSTATUS);
                    db.execSQL(CALENDAREVENTS_ADD_SENDSTATUS);
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    Logger.d(TAG, "onUpgrade " + ACTIONLOG_ADD_SENDSTATUS);
                    db.execSQL(ACTIONLOG_ADD_SENDSTATUS);
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    Logger.d(TAG, "onUpgrade " + GPSTRACKER_ADD_SENDSTATUS);
                    db.execSQL(GPSTRACKER_ADD_SENDSTATUS);
                } catch (Exception e) {
                    Logger.e(e);
                }
                try {
                    Logger.d(TAG, "onUpgrade " + MAGICDATA_ADD_SENDSTATUS);
                    db.execSQL(MAGICDATA_ADD_SENDSTATUS);
                } catch (Exception e) {
                    Logger.e(e);
                }

            }

            if (oldVersion < newVersion) {
                AppDb.this.vacuum();
            }
            Logger.d(TAG, "onUpgrade form version: " + oldVersion + " to: " + newVersion);
        }

		/**
         * Note:
         * Add here new table
		 * ********************************************************************************************************************************************************
		*/
		

        /*
         * Table: DCPERSISTENCE
         * descr: contains persistence value useful to maintain values for views or persist data
         */
        private static final String DCPERSISTENCE_TABLENAME = "dcpersistence";
        /**
         * Keyed by (pkey, ptype). Both columns are NOT NULL, and data holds a single text value.
         */
        private static final String DCPERSISTENCE_CREATE = "CREATE TABLE IF NOT EXISTS " + DCPERSISTENCE_TABLENAME + "("
                + "ptype VARCHAR(100) NOT NULL," // QUESTIONNAIRES NAME | NUMBER (conteen numper of records)
                + "pkey VARCHAR(250) NOT NULL,"
                + "data TEXT," // will be store separate values divided by character ';'
                + "modified INT DEFAULT 0,"
                + "PRIMARY KEY (pkey,ptype)"
                + ")";


        /*
         * Table: MAGICDATA
         * descr: contains all Magic data, created from all input elements
         */
        private static final String MAGICDATA_TABLENAME = "magicdata";
        /**
         * idprogr is declared INTEGER PRIMARY KEY, which SQLite treats as the rowid. An insert
         * that omits it gets the next integer automatically. This only works with the exact type
         * name INTEGER; INT would make it an ordinary column.
         */
        private static final String MAGICDATA_CREATE = "CREATE TABLE IF NOT EXISTS " + MAGICDATA_TABLENAME + "("
                + "idprogr INTEGER PRIMARY KEY," // PK per autoincrement
                + "idgr INT,"
                + "idq INT," // idq in same ANSWERGROUP
                + "idd INT," // optional, search key value
                + "memo VARCHAR(200)," // optional, store free text, search key value
                + "data TEXT," // JSON with all stored values
                + "sendstatus INT,"
                + "modified INT DEFAULT 0"
                + ")";
        /**
         * Used only by the version 32 step. It fails with a logged error on tables created by the
         * version 26 step, whose CREATE already includes sendstatus.
         */
        private static final String MAGICDATA_ADD_SENDSTATUS = "ALTER TABLE " + MAGICDATA_TABLENAME + " ADD COLUMN sendstatus INT";


        /*
         * Table: ACTIONLOG
         * descr: contains generic temp action for internal needed purpose
         */
        private static final String ACTIONLOG_TABLENAME = "actionlog";
        /**
         * Keyed by (action, millis), so the same action logged twice with the same millis string
         * collides on the key.
         */
        private static final String ACTIONLOG_CREATE = "CREATE TABLE IF NOT EXISTS " + ACTIONLOG_TABLENAME + "("
                + "millis VARCHAR(20) NOT NULL,"
                + "action VARCHAR(100) NOT NULL," // Type of action to log
                + "val01 VARCHAR(100)," // Store value
                + "val02 VARCHAR(100)," // Store value
                + "val03 VARCHAR(100)," // Store value
                + "val04 VARCHAR(100)," // Store value
                + "val05 VARCHAR(100)," // Store value
                + "val06 VARCHAR(100)," // Store value
                + "val07 VARCHAR(100)," // Store value
                + "val08 VARCHAR(100)," // Store value
                + "val09 VARCHAR(100)," // Store value
                + "val10 VARCHAR(100)," // Store value
                + "sendstatus INT,"
                + "modified INT DEFAULT 0,"
                + "PRIMARY KEY(action,millis)"
                + ")";
        private static final String ACTIONLOG_ADD_SENDSTATUS = "ALTER TABLE " + ACTIONLOG_TABLENAME + " ADD COLUMN sendstatus INT";
    }


    /**
     * Private so that instances come only from getInstance. It stores the context, then opens the
     * database; any exception from opening propagates to getInstance, which logs it and returns
     * null.
     */
    private AppDb(Context context) throws Exception {
        this.mContext = context;
        _init(true);
    }

    /**
     * The create flag only changes the log text; the open itself is the same either way.
     */
    private void _init(boolean create) throws Exception {
        open();
        Logger.d(TAG, "_init " + (create ? "Created" : "Initialized") + " succesfuly.");
    }

    /**
     * The steps run in order: the helper must return a connection before WAL is enabled on it and
     * before the password is saved, so a failed open throws before anything is written to the
     * password file. Each call builds a new helper, which lets encrypt reopen the database after
     * closing it.
     */
    private void open() throws Exception {
        DbOpenHelper dbOpenHelper = new DbOpenHelper(mContext);
        this.mSqLiteDb = dbOpenHelper.openDataBase();
        this.mSqLiteDb.enableWriteAheadLogging();
        savePassword();
        Logger.d(TAG, "open");
    }

    /**
     * Returns the whole content of the password file as the password. It returns null when the
     * file does not exist or cannot be read, and logs the read error.
     */
    private String loadPassword() {
        try {
            return pwdFile.exists() ? FileUtils.readFileToString(pwdFile, StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            Logger.e(e);
            return null;
        }
    }

    /**
     * Writes whatever getPassword returns, replacing the file's content. Once the file exists,
     * getPassword reads it back, so later opens rewrite the same value and skip the Firebase
     * lookup. Write errors are logged and not rethrown, so open still succeeds.
     */
    private void savePassword() {
        try {
            FileUtils.write(pwdFile, getPassword(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.e(e);
        }
    }

    /**
     * Prefers the stored value. Otherwise it asks Firebase Installations for this installation's
     * ID, blocks until the task completes with Tasks.await, and passes the ID through MD5.toMD5.
     * Any Throwable, including the exception Tasks.await throws when called on the main thread, is
     * logged and null is returned.
     */
    private String getPassword() {
        String pwd = loadPassword();
        if (pwd != null) return pwd;
        try {
            return MD5.toMD5(Tasks.await(FirebaseInstallations.getInstance().getId()));
        } catch (Throwable ex) {
            Logger.e(ex);
            return null;
        }
    }

    /**
     * Public shutdown. It closes the DAO factory and the connection and clears the singleton, so
     * getInstance opens a new AppDb afterwards instead of returning this one.
     */
    public void close(){
        _close(true);
    }

    /**
     * The DAO factory is closed before the connection. A close error is logged at debug level and
     * ignored. With erase false, this object stays the singleton, which lets encrypt reopen it in
     * place.
     */
    private void _close(boolean erase){
        if(mDaoFactory!=null) {
            mDaoFactory.closeAll();
        }
        try {
            this.mSqLiteDb.close();
        } catch (Exception e) {
            Logger.d(TAG, "close db error message: " + e.getMessage());
        }
        if(erase) {
            instance = null;
        }
        Logger.d(TAG, "close");
    }

    /**
     * Logs and returns the database file name; with isEncryptedDb returning false, the result is
     * mdcdb.db. The helper constructor and backup both call it.
     */
    public String getDatabaseName() {
        final String databaseName = (isEncryptedDb() ? ENCRYPT_DATABASE_NAME : PLAIN_DATABASE_NAME);
        Logger.d(TAG, "getDatabaseName " + databaseName);
        return databaseName;
    }

    /**
     * Returns the constant false on every call, after logging it.
     */
    public boolean isEncryptedDb() {
        final boolean encryptedDb = false;
        Logger.d(TAG, "isEncryptedDb " + encryptedDb);
        return encryptedDb;
    }

    /**
     * Closes the connection without dropping the singleton. SQLiteDatabase.encrypt then writes an
     * encrypted copy of the plain file under the encrypted name, using getPassword(), and open()
     * reopens the database. Errors at any step are logged; if the encrypt call throws, open is
     * skipped and the connection stays closed.
     */
    public void encrypt() {
        try {
            _close(false);

            final File plainDatabaseFile = mContext.getDatabasePath(PLAIN_DATABASE_NAME);
            final File encryptedDatabaseFile = mContext.getDatabasePath(ENCRYPT_DATABASE_NAME);

            SQLiteDatabase.encrypt(mContext, plainDatabaseFile, encryptedDatabaseFile, getPassword());

            open();

            Logger.d(TAG, "encrypt done");
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Returns the current connection for code that runs SQL directly; after close, this is the
     * closed connection.
     */
    public SQLiteDatabase getSqliteDb() {
        return this.mSqLiteDb;
    }

    /**
     * Creates the factory on first use and returns the same object on every later call.
     */
    public DAOFactory getDAOFactory() {
        if (mDaoFactory == null) {
            mDaoFactory = new DAOFactory();
        }
        return mDaoFactory;
    }

    /**
     * Inner class whose constructor is package-private, so code outside the package obtains it
     * through getDAOFactory. All of its behaviour is inherited from ADAOFactory.
     */
    public class DAOFactory extends ADAOFactory {
        DAOFactory() {
        }
    }

    /**
     * Deletes the direct contents of Downloads/mdc/backup, then the folder itself. File.delete
     * removes only files and empty folders, so the folder disappears only when everything inside
     * it was removed. A missing folder skips all of this, and a null listing skips the loop.
     */
    public void clearBackup() {
        Logger.d(TAG, "clearBackup");
        File backupFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/mdc/backup");
        if(backupFolder.exists()){
            File[] backupFileArray = backupFolder.listFiles();
            if(backupFileArray!=null){
                for (int i = 0; i < backupFileArray.length; i++) {
                    backupFileArray[i].delete();
                }
            }
            backupFolder.delete();
        }
    }

    /**
     * Copies the database file into Downloads/mdc/backup as bkp_mdcdb_ followed by the timestamp
     * and .db. It compresses that copy to the same name plus .zip, deletes the uncompressed copy
     * and returns the .zip path. It returns null when the folder cannot be created, the database
     * file is missing, or any later step throws.
     */
    public String backup(){
        Logger.d(TAG, "backup");
        String path = null;
        // Second-resolution timestamp, in the pattern yyyyMMdd-HHmmss. Two backups in the same
        // second get the same name: createNewFile then leaves the existing file, copyFile
        // overwrites it, and the .zip is rewritten.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");
        // The source path is built from the data directory, the package name and getDatabaseName,
        // so it names the file the helper opened.
        File inFile = new File(Environment.getDataDirectory() + "/data/" + App.getInstance().getPackageName() + "/databases/" + getDatabaseName());
        boolean folderOk = true;
        File outFile;
        File outFileZip;
        File backupFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/mdc/backup");
        if (!backupFolder.exists()) {
            folderOk = backupFolder.mkdirs();
        }
        if (folderOk && inFile.exists()) {
            outFile = new File(backupFolder, BACKUP_DATABASE_PREFIX_NAME + "_" + df.format(new Date()) + "." + DATABASE_SUFFIX_NAME);
            try {
                outFile.createNewFile();
                // The raw copy is taken while the connection may be open with write-ahead logging,
                // so committed changes held in the WAL file are checkpointed into the main file first.
                try {
                    Cursor cursor = mSqLiteDb.rawQuery("PRAGMA wal_checkpoint(FULL);", new String[0]);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        cursor.close();
                    }
                } catch (Exception e) {
                    Logger.e(e);
                }
                FileUtils.copyFile(inFile, outFile);
                outFileZip = new File(outFile.getAbsolutePath() + ".zip");
                // The plain copy is removed only after the compressed file has been written.
                // forceDelete throws if it cannot delete the file, which sends control to the
                // catch and leaves path null even though the .zip exists.
                zipFile(outFile, outFileZip);
                FileUtils.forceDelete(outFile); // elimino l'originale
                path = outFileZip.getAbsolutePath();
            } catch (Exception e) {
                Logger.e(e);
            }
        }
        return path;
    }

    /**
     * Allows to recover space from deleted records.
     *
     * */
    public void vacuum() {
        // Rebuilds the database file to release the space left by deleted rows. It runs on
        // mSqLiteDb, and any failure, including a null or closed connection, is caught and logged
        // rather than thrown.
        Logger.d(TAG, "vacuum", true);
        try {
            mSqLiteDb.execSQL("VACUUM");
            Logger.d(TAG, "vacuum done", true);
        } catch (Exception e) {
            Logger.e(e, true);
        }
    }


    /**
     * Reads the whole input into memory, compresses it with GZipUtils.compress and writes the
     * result, replacing any existing output file because append is false. Memory use therefore
     * grows with the database size: roughly the file size plus its compressed form.
     */
    private void zipFile(File inputFile, File outputZipFile) throws Exception {
        byte[] fileContent = FileUtils.readFileToByteArray(inputFile);
        byte[] zipDataBytes = GZipUtils.compress(fileContent);
        FileUtils.writeByteArrayToFile(outputZipFile, zipDataBytes, false);
    }

}
