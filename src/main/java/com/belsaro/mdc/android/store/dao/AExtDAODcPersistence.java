package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;

public class AExtDAODcPersistence extends DAODcPersistence {

  AExtDAODcPersistence(AppDb storage) {
    super(storage);
  }

  /**
   * Removes the record from the DcPersistence table.
   *
   * @param pKey   the pkey value to search.
   * @param pType  the ptype value to search.
   * @return the number of record affected.
   * @throws Exception throwable
   */
  public int deleteRecord(String pKey, String pType) throws Exception {
    // Only rows matching both pkey and ptype are removed; the one-argument overload removes all
    // ptypes for the key.
    final String sqlCmd = "DELETE FROM " + AppDb.TABLE_DCPERSISTENCE.getName() + " WHERE pkey= ? AND ptype= ? ";
    final DAOStatement sqlStatement = DAOStatement.prepareStatement(sqlCmd);
    sqlStatement.setString(1, pKey);
    sqlStatement.setString(2, pType);
    return executeUpdateSQL(sqlStatement);
  }

  public int deleteRecord(String pKey) throws Exception {
    final String sqlCmd = "DELETE FROM " + AppDb.TABLE_DCPERSISTENCE.getName() + " WHERE pkey= ?";
    final DAOStatement sqlStatement = DAOStatement.prepareStatement(sqlCmd);
    sqlStatement.setString(1, pKey);
    return executeUpdateSQL(sqlStatement);
  }

  /**
   * Prefix match: "%" is appended, and any "%" or "_" already in pKey also acts as a LIKE
   * wildcard, so "abc" deletes "abc", "abc1", "abcdef".
   */
  public int deleteRecordByPartialPKey(String pKey) throws Exception {
    final String sqlCmd = "DELETE FROM " + AppDb.TABLE_DCPERSISTENCE.getName() + " WHERE pkey LIKE ?";
    final DAOStatement sqlStatement = DAOStatement.prepareStatement(sqlCmd);
    sqlStatement.setString(1, pKey + "%");
    return executeUpdateSQL(sqlStatement);
  }
}
