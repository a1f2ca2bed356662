/*
 * Adds send-status handling to the extra-answers table, whose rows are identified by idd, idgr,
 * idq and progressivo. One method marks a single row, one resets every marked row, and one deletes
 * the marked rows. All three run through the timed executeUpdateSQL and log exceptions rather than
 * throwing, so callers must not rely on a mark or delete having happened.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AnswerExtra;

/**
 * DAOAnswersExtra - Dao extension
 */

public class AExtDAOAnswersExtra extends DAOAnswersExtra  {
	
	// LOG
	private final static String TAG = "AEXT_DAO_ANSWERS_EXTRA";

	
	// ===================================================================================================================================================================
	// CONSTRUCTOR
	
	AExtDAOAnswersExtra(AppDb database) {
		super(database);
	}

	
	// ===================================================================================================================================================================
	// EXTENSION METHODS
	
	/**
	 * Mark a record to send
	 */
	public void markToSend(AnswerExtra record) {

		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(AppDb.TABLE_ANSWERSEXTRA.getName());
		sql.append(" SET ").append(" sendstatus = 1 ");
		// A row is marked only when all four key values match the record's; records with no stored
		// row change nothing.
		sql.append(" WHERE ").append(" idd = ? ").append(" AND idgr = ? ").append(" AND idq = ? ").append(" AND progressivo = ? ");

		try {
			DAOStatement stmt = DAOStatement.prepareStatement(sql.toString());
			stmt.setInt(1, record.getIdd());
			stmt.setInt(2, record.getIdgr());
			stmt.setInt(3, record.getIdq());
			// Parameter positions follow the placeholder order: idd, idgr, idq, progressivo.
			stmt.setInt(4, record.getProgressivo());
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
		// Overrides the inherited update so that only rows with sendstatus 1 are touched and
		// errors are logged rather than thrown.
		sql.append("UPDATE ").append(AppDb.TABLE_ANSWERSEXTRA.getName());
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
		// Deletes all rows marked with sendstatus 1, whatever record marked them.
		sql.append("DELETE FROM ").append(AppDb.TABLE_ANSWERSEXTRA.getName());
		sql.append(" WHERE sendstatus = 1 ");

		try {
			DAOStatement stmt = DAOStatement.prepareStatement(sql.toString());
			executeUpdateSQL(stmt);
		} catch (Exception e) {
			Logger.e(TAG, "deleteSent", e, true);
		}
		
	}
	

}
