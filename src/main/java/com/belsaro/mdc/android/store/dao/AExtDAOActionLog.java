/*
 * Adds send-status handling to the action-log table: it marks single rows by action and millis,
 * clears marks, and deletes marked rows. Each method builds its SQL, runs it through the timed
 * executeUpdateSQL inherited from the DAO chain, and logs any exception instead of throwing it.
 * Callers therefore get no signal when a statement fails.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.ActionLog;

/**
 * DAOActionLog - Dao extension
 */

public class AExtDAOActionLog extends DAOActionLog  {
	
	// LOG
	private final static String TAG = "AEXT_DAO_ACTION_LOG";
	
	
	// ===================================================================================================================================================================
	// CONSTRUCTOR
	
	AExtDAOActionLog(AppDb database) {
		super(database);
	}

	
	// ===================================================================================================================================================================
	// EXTENSION METHODS
	
	/**
	 * Mark a record to send
	 */
	public void markToSend(ActionLog record) {

		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(AppDb.TABLE_ACTIONLOG.getName());
		sql.append(" SET ").append(" sendstatus = 1 ");
		// Rows are matched on action plus millis, so every row that shares both values is marked
		// together.
		sql.append(" WHERE ").append(" action = ? ").append(" AND millis = ? ");

		try {
			DAOStatement stmt = DAOStatement.prepareStatement(sql.toString());
			stmt.setString(1, record.getAction());
			// millis is bound as a string, matching what getMillis returns.
			stmt.setString(2, record.getMillis());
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

		// Overrides the table-wide version and drops its throws clause: only rows already marked
		// are reset, and errors are logged instead.
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(AppDb.TABLE_ACTIONLOG.getName());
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
		sql.append("DELETE FROM ").append(AppDb.TABLE_ACTIONLOG.getName());
		// Same effect as deleteMarkToSend but logs errors instead of throwing; rows whose
		// sendstatus is 0 remain.
		sql.append(" WHERE sendstatus = 1 ");

		try {
			DAOStatement stmt = DAOStatement.prepareStatement(sql.toString());
			executeUpdateSQL(stmt);
		} catch (Exception e) {
			Logger.e(TAG, "deleteSent", e, true);
		}
		
	}
	


	
}
