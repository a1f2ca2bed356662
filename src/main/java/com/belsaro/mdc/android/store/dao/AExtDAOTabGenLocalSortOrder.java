/*
 * Adds a delete on the local sort-order table that removes every row stored for one question id
 * and idd pair.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;

public class AExtDAOTabGenLocalSortOrder extends DAOTabGenLocalSortOrder {


    AExtDAOTabGenLocalSortOrder(AppDb appDB) {
        super(appDB);
    }

    /**
     * -----------------------------------------------------------------------
     * 1) DELETE METHODs -----------------------------------------------------
     * -----------------------------------------------------------------------
     */
    @SuppressWarnings("nls")
    public int deleteRecord(int idq, int idd) throws Exception {

        // Create statement
        String stmt = "DELETE" +
                       " FROM " + AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getName() +
                       " WHERE ls_idq= ? AND ls_idd = ?";

        // Prepare statement
        DAOStatement preparedStatement = DAOStatement.prepareStatement(stmt);
        // The question id fills ls_idq and the idd fills ls_idd, matching the order of the
        // placeholders.
        preparedStatement.setInt(1, idq);
        preparedStatement.setInt(2, idd);

        // Execute the query and then return
        int res = executeUpdateSQL(preparedStatement);
        // Returns whatever executeUpdateSQL reports for the delete.
        return res;
    }
}
