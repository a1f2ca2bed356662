/*
 * Adds parameterised queries on the scripts table. One query filters by question id alone; the
 * other filters by question id, idd and script type. Both bind their values to ? placeholders and
 * pass the prepared statement to the inherited executeQuerySQL.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;

import java.util.List;

public class AExtDAOScripts extends DAOScripts {

    AExtDAOScripts(AppDb appDB) {
        super(appDB);
    }

    /**
     * -----------------------------------------------------------------------
     * 1) SELECT METHODs -----------------------------------------------------
     * -----------------------------------------------------------------------
     */

    /**
     * Retrieve all scripts for specific IDQ, IDD and script type
     */
    @SuppressWarnings("nls")
    private List getRecord(int idq, int idd, int scriptType) throws Exception {

        String stmt = "SELECT " + AppDb.TABLE_SCRIPTS.getColumns() + " FROM  " + AppDb.TABLE_SCRIPTS.getName() + " WHERE idq= ? AND idd= ? AND type= ? ";

        //Prepare statement
        DAOStatement prepareStmt = DAOStatement.prepareStatement(stmt);
        // Placeholder indices are 1-based and follow the order of the WHERE clause: idq, then idd,
        // then type.
        prepareStmt.setInt(1, idq);
        prepareStmt.setInt(2, idd);
        prepareStmt.setInt(3, scriptType);
        // Returns every script row that matches all three values.
        List list = executeQuerySQL(prepareStmt);

        return list;
    }
    
    /**
     * Retrieve all scripts for specific IDQ
     */
    @SuppressWarnings("nls")
    public List getRecord(int idq) throws Exception {
        
        String stmt = "SELECT " + AppDb.TABLE_SCRIPTS.getColumns() + " FROM  " + AppDb.TABLE_SCRIPTS.getName() + " WHERE idq= ?";
        
        //Prepare statement
        DAOStatement prepareStmt = DAOStatement.prepareStatement(stmt);
        // Returns every script attached to the question, of any idd or type.
        prepareStmt.setInt(1, idq);
        List list = executeQuerySQL(prepareStmt);
        
        return list;
    }
}
