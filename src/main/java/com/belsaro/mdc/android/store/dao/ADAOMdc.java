/*
 * Base DAO that times each statement run through DAO2 and feeds the elapsed milliseconds into two
 * static metrics shared by every subclass: a duration histogram and a top-10 list keyed by
 * subclass name plus SQL text. Each execute override calls the parent, measures with
 * System.nanoTime, and records the result only when the call returns. The timing key for the bulk
 * insert-or-replace comes from the SQL captured in getMassiveInsertOrReplaceStatement, so that
 * method has to run before executeMassiveInsertOrReplaceSQL. The class also offers table-wide
 * sendstatus marking, unmarking and deletion, which go through the timed update path.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAO2;
import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.android.lib.db.DAOTableDesc;
import com.belsaro.android.lib.db.SQLiteDatabase;
import com.belsaro.mdc.android.util.metrics.Histogram;
import com.belsaro.mdc.android.util.metrics.MetricsCollector;
import com.belsaro.mdc.android.util.metrics.MetricsUnit;
import com.belsaro.mdc.android.util.metrics.TopK;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * DAO with automatic metrics collector
 */

abstract class ADAOMdc extends DAO2 {

	/**
	 * Static and registered once with the metrics collector, so every DAO instance and subclass
	 * adds to the same histogram.
	 */
	private final static Histogram daoTimeHisto = new MetricsCollector.Builder()
    	.setName("mdc_db_time_histo")
    	.setLabel("MDC Db Client Execution Times")
    	.setUnit(MetricsUnit.TIME_MS)
    	.register(new Histogram(Histogram.DEFAULT_DURATION_BOUNDS));

	/**
	 * Keeps up to 10 keyed durations using the MinMax store type.
	 */
	private final static TopK daoTimeTopK = new MetricsCollector.Builder()
    	.setName("mdc_db_top_times")
    	.setLabel("MDC Db Client Top Execution Times")
    	.setUnit(MetricsUnit.TIME_MS)
    	.register(new TopK(TopK.TopKStoreType.MinMax, 10));

	/**
	 * SQL of the last bulk statement fetched. It stays "" until getMassiveInsertOrReplaceStatement
	 * runs, so a bulk timing recorded before that is keyed by an empty statement.
	 */
	private String mMassiveSql = "";
	
	
	private DAOTableDesc mTable = null;
	
	protected ADAOMdc(SQLiteDatabase database, DAOTableDesc table) {
		super(database, table);
		
		mTable= table;
	}


	/**
	 * Update db usage statistics
	 */
	private void updateStats(final String stmtkey, long elapsedTimeMillis) {
		String caller = getClass().getSimpleName();
		// getClass() gives the runtime subclass, so an update timed in AExtDAOAnswers is keyed as
		// "AExtDAOAnswers - UPDATE ...", and the same SQL from two DAOs stays separate.
		String keyTopK = caller + " - " + stmtkey; 
		
		daoTimeHisto.add(elapsedTimeMillis);
		daoTimeTopK.add(keyTopK, elapsedTimeMillis);
	}		
	
	
	/**
	 * Metrics collector
	 */ 	
	@Override
	protected DAOResultset executeRawQuery(DAOStatement stmt) throws Exception {
		long start = System.nanoTime();
		DAOResultset rs = super.executeRawQuery(stmt);
		// If super throws, the exception propagates before this line and nothing is recorded.
		// toMillis truncates, so 1,900,000 ns is recorded as 1 ms.
		long elapsedTime = System.nanoTime() - start;
		updateStats(stmt.getQuery(), TimeUnit.NANOSECONDS.toMillis(elapsedTime));
		return rs;
	}

	@Override
	protected Object executeOneQuerySQL(DAOStatement stmt) throws Exception {
		long start = System.nanoTime();
		Object result = super.executeOneQuerySQL(stmt);
		long elapsedTime = System.nanoTime() - start;
		updateStats(stmt.getQuery(), TimeUnit.NANOSECONDS.toMillis(elapsedTime));
		return result;
	}

	@Override
	protected List executeQuerySQL(DAOStatement stmt) throws Exception {
		long start = System.nanoTime();
		List result = super.executeQuerySQL(stmt);
		long elapsedTime = System.nanoTime() - start;
		updateStats(stmt.getQuery(), TimeUnit.NANOSECONDS.toMillis(elapsedTime));
		return result;
	}

	@Override
	protected int executeUpdateSQL(DAOStatement stmt) throws Exception {
		long start = System.nanoTime();
		int result = super.executeUpdateSQL(stmt);
		long elapsedTime = System.nanoTime() - start;
		updateStats(stmt.getQuery(), TimeUnit.NANOSECONDS.toMillis(elapsedTime));
		return result;
	}

	
	@Override
	protected int executeMassiveInsertOrReplaceSQL() throws Exception {
		long start = System.nanoTime();
		int result = super.executeMassiveInsertOrReplaceSQL();
		long elapsedTime = System.nanoTime() - start;
		// Uses the SQL captured earlier, since this method receives no statement to read it from.
		updateStats(mMassiveSql, TimeUnit.NANOSECONDS.toMillis(elapsedTime));
		return result;
	}

	
	@Override
	protected DAOStatement getMassiveInsertOrReplaceStatement() {
		DAOStatement stmt = super.getMassiveInsertOrReplaceStatement();
		mMassiveSql  = stmt.getQuery();
		return stmt;
	}
	
	
	@Override
	public int getRecordCount() {
		// The parent runs its own count query, whose text is not returned, so this equivalent
		// string is built only to serve as the metrics key.
		String massiveSql = "SELECT COUNT(*) AS nreccount FROM " + mTable.getName();

		long start = System.nanoTime();
		int result =  super.getRecordCount();
		long elapsedTime = System.nanoTime() - start;
		updateStats(massiveSql, TimeUnit.NANOSECONDS.toMillis(elapsedTime));
		
		return result;
	}

	
	/**
	 * Mark all record to send status
	 */
	public void markAllToSend() throws Exception  {
		// Has no WHERE clause, so every row in the table is marked, whatever its current status.
		final String sql = "UPDATE " + mTable.getName() + " SET sendstatus = 1";
		DAOStatement  stmt = DAOStatement.prepareStatement(sql);
		executeUpdateSQL(stmt);
	}
		
		
	/**
	 * Unmark all record to send status
	 */
	public void unmarkAllToSend() throws Exception  {
		final String sql = "UPDATE " + mTable.getName() + " SET sendstatus = 0";
		DAOStatement  stmt = DAOStatement.prepareStatement(sql);
		executeUpdateSQL(stmt);
	}

	
	/**
	 * Delete only marked record 
	 */
	public void deleteMarkToSend() throws Exception {
		// Runs through the timed executeUpdateSQL override and, unlike the subclass variants,
		// passes errors to the caller.
		final String sql = "DELETE FROM " + mTable.getName() + " WHERE sendstatus = 1";
		DAOStatement stmt = DAOStatement.prepareStatement(sql);
		executeUpdateSQL(stmt);
	}
	
}
