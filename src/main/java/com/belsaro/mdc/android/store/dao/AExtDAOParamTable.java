/*
 * Reads the parameter table rows that belong to one category.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;

import java.util.List;

public class AExtDAOParamTable extends DAOParamTable {

  AExtDAOParamTable(AppDb storage) {
    super(storage);
  }

  /**
   * Exact match on paramcategory; the returned list is whatever executeQuerySQL builds from every
   * row of that category.
   */
  public List getRecord(String paramCategoryToSearch) throws Exception {
    final String sqlCmd = "SELECT " + AppDb.TABLE_PARAMTABLE.getColumns()
        + " FROM  " + AppDb.TABLE_PARAMTABLE.getName()
        + " WHERE paramcategory= ?";
    final DAOStatement sqlStatement = DAOStatement.prepareStatement(sqlCmd);
    sqlStatement.setString(1, paramCategoryToSearch);
    return executeQuerySQL(sqlStatement);
  }

}
