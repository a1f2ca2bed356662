/*
 * Adds queries and send-status handling to the answer-groups table: it counts the groups of one
 * questionnaire, marks a group by idgr and idq, resets marks, and deletes marked rows. The count
 * reads a raw result set and lets exceptions reach the caller, always closing the result set and
 * statement first. The update methods run through the timed executeUpdateSQL and only log their
 * errors.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.util.IOUtils;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerGroup;

/**
 * DAOAnswersGroups - Dao extension
 */

public class AExtDAOAnswersGroups extends DAOAnswersGroups  {

	// LOG
	private final static String TAG = "AEXT_DAO_ANSWERSGROUPS";


	// ===================================================================================================================================================================
	// CONSTRUCTOR

	AExtDAOAnswersGroups(AppDb database) {
		super(database);
	}


	// ===================================================================================================================================================================
	// EXTENSION METHODS

	
	/**
	 * Return the number of answer groups of a questionnaire
	 */
	public int getCountOfQuestionnaire(int idq) throws Exception {
		int result = 0;

		StringBuilder sql = new StringBuilder();
		// The alias nreccount is the column name read back below.
		sql.append("SELECT COUNT(*) AS nreccount");
		sql.append(" FROM  ").append(AppDb.TABLE_ANSWERSGROUPS.getName());
		sql.append(" WHERE idq= ? ");

		DAOStatement stmt 		= null;
		DAOResultset resultset 	= null;
		try {
			stmt = DAOStatement.prepareStatement(sql.toString());
			stmt.setInt(1, idq);
			
			// Goes through the timed executeRawQuery override, so the count is recorded in the DAO
			// metrics.
			resultset = executeRawQuery(stmt);
			
			// COUNT(*) yields one row; the loop keeps the last value read, and result stays 0 if
			// no row comes back.
			while (resultset.next()) {
				result = resultset.getInt("nreccount");
			}
		} finally {
			// Runs on success and failure; closing the result set before the statement releases
			// the cursor first.
			IOUtils.closeSilently(resultset);
			IOUtils.closeSilently(stmt);
		}

		return result;
	}

	
	/**
	 * Unmark all record to send
	 */
	@Override
	public void unmarkAllToSend() {

		StringBuilder sql = new StringBuilder();
		// Only marked rows are reset, and failures are logged instead of thrown.
		sql.append("UPDATE ").append(AppDb.TABLE_ANSWERSGROUPS.getName());
		sql.append(" SET ").append(" sendstatus = 0 ");
		sql.append(" WHERE sendstatus = 1 ");

		try {
			DAOStatement stmt = DAOStatement.prepareStatement(sql.toString());
			executeUpdateSQL(stmt);
		} catch (Exception e) {
			Logger.e(TAG, "unmarkAllToSend", e, true);
		}

	}

	/**
	 * Mark a record to send
	 */
	public void markToSend(AnswerGroup record) {

		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(AppDb.TABLE_ANSWERSGROUPS.getName());
		sql.append(" SET ").append(" sendstatus = 1 ");
		// A group is matched by idgr and idq together, with idgr bound first and idq second.
		sql.append(" WHERE ").append(" idgr = ? ").append(" AND idq = ? ");


		try {
			DAOStatement stmt = DAOStatement.prepareStatement(sql.toString());
			stmt.setInt(1, record.getIdgr());
			stmt.setInt(2, record.getIdq());
			
			executeUpdateSQL(stmt);
		} catch (Exception e) {
			Logger.e(TAG, "markToSend", e, true);
		}

	}

	
	/**
	 * Clear sent records
	 */
	public void deleteSent() {

		StringBuilder sql = new StringBuilder();
		// Deletes every group row with sendstatus 1; unmarked groups remain.
		sql.append("DELETE FROM ").append(AppDb.TABLE_ANSWERSGROUPS.getName());
		sql.append(" WHERE sendstatus = 1 ");

		try {
			DAOStatement stmt = DAOStatement.prepareStatement(sql.toString());
			executeUpdateSQL(stmt);
		} catch (Exception e) {
			Logger.e(TAG, "deleteSent", e, true);
		}

	}




}
