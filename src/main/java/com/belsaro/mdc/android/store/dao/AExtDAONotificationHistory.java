/*
 * Purges notification history rows whose dttime is earlier than a given date.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.util.DateTimeUtil;

import java.util.Date;

public class AExtDAONotificationHistory extends DAONotificationHistory {

  AExtDAONotificationHistory(AppDb storage) {
    super(storage);
  }

  /**
   * dttime is compared against a string, so the text made by DateTimeUtil with format 7 has to
   * sort in the same order as the stored values for the cutoff to hold. The return is the count of
   * deleted rows.
   */
  public int deleteRecordBefore(Date date) throws Exception {
    // Produco una data in formato stringa
    final String stringTime = DateTimeUtil.convertDateToString(date, 7);
    // Eseguo il comando
    final String sqlCmd = "DELETE FROM " + AppDb.TABLE_NOTIFICATIONHISTORY.getName()
        + " WHERE dttime < ? ";
    final DAOStatement sqlStatement = DAOStatement.prepareStatement(sqlCmd);
    sqlStatement.setString(1, stringTime);
    return executeUpdateSQL(sqlStatement);
  }

}
