/*
 * Reads questionnaire drafts: it lists the drafts of one questionnaire ordered by datetime
 * ascending, and counts drafts overall or per questionnaire.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.util.IOUtils;
import com.belsaro.mdc.android.app.AppDb;

import java.util.List;

public class AExtDAOQuestionnairesDrafts extends DAOQuestionnairesDrafts {

  AExtDAOQuestionnairesDrafts(AppDb storage) {
    super(storage);
  }

  public List getDraftsOfQuestionnaire(int idq) throws Exception {
    String sqlCmd = "SELECT " + AppDb.TABLE_QUESTIONNAIRESDRAFTS.getColumns()
        + " FROM  " + AppDb.TABLE_QUESTIONNAIRESDRAFTS.getName()
        + " WHERE idq= ?  ORDER BY datetime ASC";
    DAOStatement sqlStatement = DAOStatement.prepareStatement(sqlCmd);
    sqlStatement.setInt(1, idq);
    return executeQuerySQL(sqlStatement);
  }

  /**
   * COUNT(*) yields one row, so the loop reads its value once; count stays 0 only if no row comes
   * back. The finally block closes the result set and statement even when the query throws.
   */
  public int getCountDrafts() throws Exception {
    StringBuilder sqlCmd = new StringBuilder();
    sqlCmd.append("SELECT COUNT(*) AS nreccount");
    sqlCmd.append(" FROM  ").append(AppDb.TABLE_QUESTIONNAIRESDRAFTS.getName());

    DAOStatement sqlStatement = null;
    DAOResultset daoRs = null;

    try {
      sqlStatement = DAOStatement.prepareStatement(sqlCmd.toString());
      daoRs = executeRawQuery(sqlStatement);
      int count = 0;
      while (daoRs.next()) {
        count = daoRs.getInt("nreccount");
      }
      daoRs.close();
      return count;
    } finally {
      // Closing again here covers the exception path, where the explicit close above is skipped.
      IOUtils.closeSilently(daoRs);
      IOUtils.closeSilently(sqlStatement);
    }
  }

  /**
   * Same counting pattern as getCountDrafts, limited to drafts with the given idq; the result is 0
   * when that questionnaire has none.
   */
  public int getCountOfQuestionnaire(int idq) throws Exception {
    StringBuilder sqlCmd = new StringBuilder();
    sqlCmd.append("SELECT COUNT(*) AS nreccount");
    sqlCmd.append(" FROM  ").append(AppDb.TABLE_QUESTIONNAIRESDRAFTS.getName());
    sqlCmd.append(" WHERE idq= ? ");

    DAOStatement sqlStatement = null;
    DAOResultset daoRs = null;

    try {
      sqlStatement = DAOStatement.prepareStatement(sqlCmd.toString());
      sqlStatement.setInt(1, idq);
      daoRs = executeRawQuery(sqlStatement);
      int count = 0;
      while (daoRs.next()) {
        count = daoRs.getInt("nreccount");
      }
      daoRs.close();
      return count;
    } finally {
      IOUtils.closeSilently(daoRs);
      IOUtils.closeSilently(sqlStatement);
    }
  }
}
