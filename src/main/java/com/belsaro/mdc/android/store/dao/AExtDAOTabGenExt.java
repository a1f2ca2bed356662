/*
 * Looks up extended tab records for a given idd. A row matches when its idd equals the requested
 * one, or when its idd is -1 and its flag5 lists the requested idd between vertical bars. One
 * method returns a single record for a tab and reckey; the other returns every matching record of
 * a tab.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.TabGenExt;

import java.util.List;

public class AExtDAOTabGenExt extends DAOTabGenExt {


    AExtDAOTabGenExt(AppDb appDB) {
        super(appDB);
    }

    /**
     * -----------------------------------------------------------------------
     * 1) SELECT METHODs -----------------------------------------------------
     * -----------------------------------------------------------------------
     */
    @Override
    @SuppressWarnings("nls")
    public TabGenExt getRecord(String tabname, String reckey, int idd) throws Exception {

        // Create statement
        DAOStatement stmt = DAOStatement.prepareStatement("SELECT " + AppDb.TABLE_TABGENEXT.getColumns() + " FROM  " + AppDb.TABLE_TABGENEXT.getName() + " WHERE tabname=? AND reckey=?" + " AND (idd=? OR (idd=-1" + " AND flag5 LIKE ?" + "))");

        stmt.setString(1, tabname);
        stmt.setString(2, reckey);
        stmt.setInt(3, idd);
        // For idd 12 the pattern is %|12|%, which matches a flag5 of |3|12|40| but not |112|. So
        // each id in flag5 needs a bar on both sides for the shared row to apply.
        stmt.setString(4, "%" + "|" + idd + "|" + "%");

        // Execute the query on the model and return (NULL if no data is found)
        return (TabGenExt) executeOneQuerySQL(stmt);
    }

    /**
     * Uses the same idd or shared-row rule as the single-record lookup, applied across all reckeys
     * of the tab.
     */
    @Override
    @SuppressWarnings("nls")
    public List getRecord(String tabname, int idd) throws Exception {

        // Create statement
        String stmt = "SELECT " + AppDb.TABLE_TABGENEXT.getColumns() +
                       " FROM  " + AppDb.TABLE_TABGENEXT.getName() +
                       " WHERE tabname= ?" +
                         " AND (idd=?" + " OR (idd=-1" + " AND flag5 LIKE ?" + "))";

        DAOStatement pstmt = DAOStatement.prepareStatement(stmt);
        pstmt.setString(1, tabname);
        pstmt.setInt(2, idd);
        // The idd is bound twice: as an exact value and inside the LIKE pattern.
        pstmt.setString(3, "%" + "|" + idd + "|" + "%");

        // Execute the query and return (empty list if no data is found)
        return executeQuerySQL(pstmt);
    }
}
