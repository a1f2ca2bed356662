/*
 * Adds send-status handling to the answers table: it marks one answer, identified by its idd, idgr
 * and idq values, clears marks, and deletes marked rows. Each statement goes through the timed
 * executeUpdateSQL, and exceptions are logged with the method name rather than rethrown, so a
 * failed mark or delete is silent to the caller.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Answer;

/**
 * DAOAnswers - Dao extension
 */

public class AExtDAOAnswers extends DAOAnswers  {
	
	// LOG
	private final static String TAG = "AEXT_DAO_ANSWERS";
	
	
	// ===================================================================================================================================================================
	// CONSTRUCTOR
	
	AExtDAOAnswers(AppDb database) {
		super(database);
	}

	
	// ===================================================================================================================================================================
	// EXTENSION METHODS
	
	/**
	 * Mark a record to send
	 */
	public void markToSend(Answer record) {

		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(AppDb.TABLE_ANSWERS.getName());
		sql.append(" SET ").append(" sendstatus = 1 ");
		// The three key columns must all match; the parameter indexes below follow this order, so
		// changing it means renumbering the set calls.
		sql.append(" WHERE ").append(" idd = ? ").append(" AND idgr = ? ").append(" AND idq = ? ");

		try {
			DAOStatement stmt = DAOStatement.prepareStatement(sql.toString());
			stmt.setInt(1, record.getIdd());
			stmt.setInt(2, record.getIdgr());
			stmt.setInt(3, record.getIdq());
			executeUpdateSQL(stmt);
		} catch (Exception e) {
			Logger.e(TAG, "markToSend", e, true);
		}
		
	}

	
	/**
	 * Unmark all record to send
	 */
	@Override
	public void unmarkAllToSend() {

		StringBuilder sql = new StringBuilder();
		// Narrower than the inherited table-wide update: only rows with sendstatus 1 are
		// rewritten, and errors are logged instead of thrown.
		sql.append("UPDATE ").append(AppDb.TABLE_ANSWERS.getName());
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
	 * Clear sent records
	 */
	public void deleteSent() {

		StringBuilder sql = new StringBuilder();
		// Deletes only rows marked with sendstatus 1; unmarked answers stay in the table.
		sql.append("DELETE FROM ").append(AppDb.TABLE_ANSWERS.getName());
		sql.append(" WHERE sendstatus = 1 ");

		try {
			DAOStatement stmt = DAOStatement.prepareStatement(sql.toString());
			executeUpdateSQL(stmt);
		} catch (Exception e) {
			Logger.e(TAG, "deleteSent", e, true);
		}
		
	}
	

}
