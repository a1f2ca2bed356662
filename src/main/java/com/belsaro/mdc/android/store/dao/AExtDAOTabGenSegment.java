/*
 * Works on the first-segment table: a record lookup with a fallback, a query for rows flagged for
 * download sync, and deletes by tab or by tab and reckey. The lookup delegates to the base class.
 * For rectypes that start with the AcqItemSpecs or AcqSpecs prefix, it retries with only the tail
 * of the reckey when the full key finds nothing.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.TabGenSegment;

import java.util.List;

public class AExtDAOTabGenSegment extends DAOTabGenFirstSegment {

    AExtDAOTabGenSegment(AppDb appDB) {
        super(appDB);
    }

    /**
     * -----------------------------------------------------------------------
     * 1) SELECT METHODs -----------------------------------------------------
     * -----------------------------------------------------------------------
     */

    private boolean isAcqSpecsOtAcqItemSpecs(String rectype) {
        boolean isSpecsRec = false;
        // This is a prefix match, so any rectype beginning with either prefix counts; a null
        // rectype would throw NullPointerException.
        if (rectype.startsWith(TabGenSegment.getRecTypeString(TabGenSegment.RecType.ACQITEMSPECS))) {
            isSpecsRec = true;
        } else if (rectype.startsWith(TabGenSegment.getRecTypeString(TabGenSegment.RecType.ACQSPECS))) {
            isSpecsRec = true;
        } else {
            isSpecsRec = false;
        }

        return isSpecsRec;
    }

    /**
     * For AcqSpecs and AcqItemSpecs records, falls back to matching only the
     * tail of the reckey when the full reckey gives no result.
     */
    @Override
    public TabGenSegment getRecord(String tabname, String reckey, String rectype) throws Exception {

        // Other rectypes get a single base lookup with no retry.
        if (isAcqSpecsOtAcqItemSpecs(rectype)) {
            //1st try: normally get first segment
            TabGenSegment recSegment = super.getRecord(tabname, reckey, rectype);

            //2nd try: if nothing is found, search just by the tail of the reckey
            if (recSegment == null) {
                // If the reckey contains no "||", there is no second try and null is returned.
                int indexOfTail = reckey.lastIndexOf("||");
                if (indexOfTail >= 0) {
                    // For reckey A||B||C the last "||" is at index 4, so the retried key is %||C,
                    // with the leading % passed on to the base query as part of the key.
                    reckey = "%" + reckey.substring(indexOfTail);
                    recSegment = super.getRecord(tabname, reckey, rectype);
                }
            }
            return recSegment;
        } else {
            return super.getRecord(tabname, reckey, rectype);
        }
    }

    @SuppressWarnings("nls")
    public List<TabGenSegment> getRecordDownloadSync() throws Exception {
        String stmt = "SELECT " + AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns() + " FROM " + AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName() + " WHERE s1_downloadsync = ?";

        DAOStatement pStmnt = DAOStatement.prepareStatement(stmt);
        // Bound to 1, so only rows whose s1_downloadsync equals 1 are returned.
        pStmnt.setInt(1, 1);
        List<TabGenSegment> list = executeQuerySQL(pStmnt);
        return list;
    }

    @SuppressWarnings("nls")
    public int deleteTable(String tabName) throws Exception {

        // Create statement
        String stmt = "DELETE" + " FROM " + AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName() + " WHERE s1_tabname= ? ";

        // Prepare statement
        DAOStatement preparedStatement = DAOStatement.prepareStatement(stmt);
        // Removes every first-segment row of the tab, whatever its reckey.
        preparedStatement.setString(1, tabName);

        // Execute the query and then return
        int res = executeUpdateSQL(preparedStatement);
        return res;
    }

    @SuppressWarnings("nls")
    public int deleteRecord(String tabName, String reckey) throws Exception {

        // Create statement
        String stmt = "DELETE" + " FROM " + AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName() + " WHERE s1_tabname= ? AND s1_reckey= ?";

        // Prepare statement
        DAOStatement preparedStatement = DAOStatement.prepareStatement(stmt);
        preparedStatement.setString(1, tabName);
        // Removes only rows that match both the tab name and the exact reckey; no tail fallback
        // applies here.
        preparedStatement.setString(2, reckey);

        // Execute the query and then return
        int res = executeUpdateSQL(preparedStatement);
        return res;
    }
}
