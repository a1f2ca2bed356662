/*
 * Manages the send flag of the magic data table. Rows are flagged one by one by idprogr, and
 * flagged rows are then either deleted or reset to unflagged in bulk.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.MagicData;

public class AExtDAOMagicData extends DAOMagicData {

  private static final String TAG = "AEXT_DAO_MAGIC_DATA";

  AExtDAOMagicData(AppDb storage) {
    super(storage);
  }

  /**
   * Unlike the other methods here, failures propagate to the caller. The return is the number of
   * rows with that idprogr now set to 1.
   */
  public int markToSend(MagicData record) throws Exception {
    final String sqlCmd = "UPDATE " + AppDb.TABLE_MAGICDATA.getName() + " SET sendstatus = 1 "
        + " WHERE "
        + " idprogr = ? ";
    final DAOStatement sqlStatement = DAOStatement.prepareStatement(sqlCmd);
    long idProgr = record.getIdprogr();
    sqlStatement.setLong(1, idProgr);
    return executeUpdateSQL(sqlStatement);
  }

  @Override
  public void unmarkAllToSend() {
    StringBuilder sb = new StringBuilder();
    sb.append("UPDATE ").append(AppDb.TABLE_MAGICDATA.getName());
    sb.append(" SET ");
    sb.append(" sendstatus = 0 ");
    sb.append(" WHERE ");
    sb.append(" sendstatus = 1 ");
    try {
      final DAOStatement sqlStatement = DAOStatement.prepareStatement(sb.toString());
      executeUpdateSQL(sqlStatement);
    } catch (Exception ex) {
      Logger.e(TAG, "unmarkAllToSend", ex, true);
    }
  }

  /**
   * Removes every row still at sendstatus = 1, so it has to run before unmarkAllToSend clears
   * those flags, or nothing is deleted. Errors are only logged.
   */
  public void deleteSent() {
    StringBuilder sb = new StringBuilder();
    sb.append("DELETE FROM ").append(AppDb.TABLE_MAGICDATA.getName());
    sb.append(" WHERE ");
    sb.append(" sendstatus = 1 ");
    try {
      final DAOStatement sqlStatement = DAOStatement.prepareStatement(sb.toString());
      executeUpdateSQL(sqlStatement);
    } catch (Exception ex) {
      Logger.e(TAG, "deleteSent", ex, true);
    }
  }

}
