/*
 * Looks up a single translation row by id, idt, language and type, either with or without the idk
 * key. Each lookup keeps its own prepared statement, created on the first call and rebound with
 * new values on every later call. close releases both statements together with the base resources.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.Translation;

public class AExtDAOTranslation extends DAOTranslation {

    AExtDAOTranslation(AppDb appDB) {
        super(appDB);
    }

    /**
     * -----------------------------------------------------------------------
     * 1) SELECT METHODs -----------------------------------------------------
     * -----------------------------------------------------------------------
     */
    private DAOStatement mStmtSelectRecord = null;
    /**
     * Kept separate from the idk statement because the two queries have a different number of
     * placeholders.
     */
    private DAOStatement mStmtSelectRecordNoIdk = null;

    @Override
    public Translation getRecord(String lang, int id, int idt, String idk, int tipo) throws Exception {
        // The SQL string is built on every call but only used on the first; the language
        // comparison ignores case through COLLATE NOCASE.
        String stmt = "SELECT " + AppDb.TABLE_TRANSLATIONS.getColumns() + " FROM  " + AppDb.TABLE_TRANSLATIONS.getName() + " WHERE id= ? AND idt= ? AND lang = ? COLLATE NOCASE AND idk= ? AND tipo= ? ";

        if (mStmtSelectRecord == null) {
            mStmtSelectRecord = DAOStatement.prepareStatement(stmt);
        }

        // Calls on one instance rebind the same statement object, so each call's values replace
        // those of the previous call.
        mStmtSelectRecord.setInt(1, id);
        mStmtSelectRecord.setInt(2, idt);
        mStmtSelectRecord.setString(3, lang);
        mStmtSelectRecord.setString(4, idk);
        mStmtSelectRecord.setInt(5, tipo);
        // Execute the query on the model and return (NULL if no data is found)
        return (Translation) executeOneQuerySQL(mStmtSelectRecord);
    }

    /**
     * select a translation by id and idt, without idk
     */
    public Translation getRecord(String lang, int id, int idt, int tipo) throws Exception {
        // Without idk, any row of the given id, idt, language and type can match, and only one row
        // is returned.
        String stmt = "SELECT " + AppDb.TABLE_TRANSLATIONS.getColumns() + " FROM  " + AppDb.TABLE_TRANSLATIONS.getName() + " WHERE id= ? AND idt= ? AND lang= ? COLLATE NOCASE AND tipo= ? ";

        if (mStmtSelectRecordNoIdk == null) {
            mStmtSelectRecordNoIdk = DAOStatement.prepareStatement(stmt);
        }

        mStmtSelectRecordNoIdk.setInt(1, id);
        mStmtSelectRecordNoIdk.setInt(2, idt);
        mStmtSelectRecordNoIdk.setString(3, lang);
        mStmtSelectRecordNoIdk.setInt(4, tipo);
        // Execute the query on the model and return (NULL if no data is found)
        return (Translation) executeOneQuerySQL(mStmtSelectRecordNoIdk);
    }


    @Override
    public void close() {
        super.close();

        try {
            // A statement that was never prepared is still null, and the NullPointerException from
            // closing it is swallowed by the empty catch.
            mStmtSelectRecord.close();
        } catch (Exception e) {}

        try {
            // Closed in its own try block, so a failure on the first statement does not stop this
            // one from being closed.
            mStmtSelectRecordNoIdk.close();
        } catch (Exception e) {}
    }
}
