/*
 * Reads and writes the action log table, where a row is identified by the pair action and millis.
 * Each method builds SQL from the name and column list in AppDb.TABLE_ACTIONLOG, binds parameters
 * by position and runs the statement through execute helpers inherited from ADAOMdc. Inserts bind
 * fourteen values in the order getColumns() yields, so that list, the placeholder count and the
 * bind sequence must change together. Rows read back become ActionLog objects through
 * getRecordFromResultSet.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.ActionLog;

import java.util.List;

class DAOActionLog extends ADAOMdc{

	DAOActionLog(AppDb db) {
		super(db.getSqliteDb(), AppDb.TABLE_ACTIONLOG);
	}

	
	/**
	 * Both key parts are bound as strings, so millis must match the stored text exactly: "42" does
	 * not match "042". The cast assumes executeOneQuerySQL returns an object built by
	 * getRecordFromResultSet.
	 */
	public ActionLog getRecord(String action, String millis)  throws Exception{
		DAOStatement stm = null;
		StringBuilder buffer = null;
		try {
			buffer = new StringBuilder();
			buffer.append("SELECT ").append(AppDb.TABLE_ACTIONLOG.getColumns()).append(" FROM  ").append(AppDb.TABLE_ACTIONLOG.getName());
			buffer.append(" WHERE action= ? AND millis= ? ");              
			stm = DAOStatement.prepareStatement(buffer.toString());
			int count = 1;
			stm.setString(count, action);	count++;
			stm.setString(count, millis);	count++;
			return (ActionLog)executeOneQuerySQL(stm);  
		} catch (Exception e) {
			// The catch rethrows the same exception, so failures in preparing, binding or running
			// reach the caller unchanged; the same holds for every method here.
			throw e;
		}
	}
	
	
	/**
	 * Reads every row with no filter.
	 */
	public List getRecord() throws Exception{
		DAOStatement stm = null;
		StringBuilder buffer = null;
		try {
			buffer = new StringBuilder();
			buffer.append("SELECT ").append(AppDb.TABLE_ACTIONLOG.getColumns()).append(" FROM  ").append(AppDb.TABLE_ACTIONLOG.getName());
			stm = DAOStatement.prepareStatement(buffer.toString());
			return executeQuerySQL(stm);  
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	public int insertRecord(Object model, boolean modified)  throws Exception{
		DAOStatement stm = null;
		StringBuilder sb = null;
		try {
	        ActionLog m = (ActionLog)model;
			sb = new StringBuilder();
			// The column list and the VALUES list come from the same table descriptor, so the
			// fourteen placeholders must equal the number of columns getColumns() returns.
			sb.append("INSERT INTO ").append(AppDb.TABLE_ACTIONLOG.getName()).append(" ( ").append(AppDb.TABLE_ACTIONLOG.getColumns()).append(" ) ");
			sb.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");              
			stm = DAOStatement.prepareStatement(sb.toString());
			int count = 1;
			stm.setString(count, m.getAction());	count++;
			stm.setString(count, m.getMillis());	count++;
			stm.setString(count, m.getVal01());	count++;
			stm.setString(count, m.getVal02());	count++;
			stm.setString(count, m.getVal03());	count++;
			stm.setString(count, m.getVal04());	count++;
			stm.setString(count, m.getVal05());	count++;
			stm.setString(count, m.getVal06());	count++;
			stm.setString(count, m.getVal07());	count++;
			stm.setString(count, m.getVal08());	count++;
			stm.setString(count, m.getVal09());	count++;
			stm.setString(count, m.getVal10());	count++;
			// The thirteenth column is always written as 0, and updateRecord's SET list leaves it
			// out, so it keeps its inserted value.
			stm.setInt(count, 0);	count++;
			// The modified flag is stored as an integer: 1 for true, 0 for false.
			stm.setInt(count, (modified ? 1 : 0));	count++;
			return executeUpdateSQL(stm);  
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	/**
	 * Binds onto the statement from getMassiveInsertOrReplaceStatement instead of preparing one,
	 * so this order must follow the VALUES list built in getSqlStatementForMassiveInsertOrReplace.
	 */
	public int massiveInsertOrReplaceRecord(Object model, boolean modified) throws Exception{
		DAOStatement stm = null;
		try {
	        ActionLog m = (ActionLog)model;
	        stm = getMassiveInsertOrReplaceStatement();
			int count = 1;
			stm.setString(count, m.getAction());	count++;
			stm.setString(count, m.getMillis());	count++;
			stm.setString(count, m.getVal01());	count++;
			stm.setString(count, m.getVal02());	count++;
			stm.setString(count, m.getVal03());	count++;
			stm.setString(count, m.getVal04());	count++;
			stm.setString(count, m.getVal05());	count++;
			stm.setString(count, m.getVal06());	count++;
			stm.setString(count, m.getVal07());	count++;
			stm.setString(count, m.getVal08());	count++;
			stm.setString(count, m.getVal09());	count++;
			stm.setString(count, m.getVal10());	count++;
			stm.setInt(count, 0);	count++;
			stm.setInt(count, (modified ? 1 : 0));	count++;
			return executeMassiveInsertOrReplaceSQL();  
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	/**
	 * Changes only the ten val columns and the modified flag of the row matching action and
	 * millis; the key columns are never rewritten.
	 */
	public int updateRecord(Object model, boolean modified)  throws Exception{
		DAOStatement stm = null;
		StringBuilder sb = null;
		try {
	        ActionLog m = (ActionLog)model;
			sb = new StringBuilder();
			sb.append("UPDATE ").append(AppDb.TABLE_ACTIONLOG.getName()).append(" SET  val01 = ? ");
sb.append(",val02 = ? ");
sb.append(",val03 = ? ");
sb.append(",val04 = ? ");
sb.append(",val05 = ? ");
sb.append(",val06 = ? ");
sb.append(",val07 = ? ");
sb.append(",val08 = ? ");
sb.append(",val09 = ? ");
sb.append(",val10 = ? ");
sb.append(",modified = ? ");
			sb.append(" WHERE  action = ? ");
sb.append(" AND millis = ? ");
			stm = DAOStatement.prepareStatement(sb.toString());
			int count = 1;
			stm.setString(count, m.getVal01());	count++;
			stm.setString(count, m.getVal02());	count++;
			stm.setString(count, m.getVal03());	count++;
			stm.setString(count, m.getVal04());	count++;
			stm.setString(count, m.getVal05());	count++;
			stm.setString(count, m.getVal06());	count++;
			stm.setString(count, m.getVal07());	count++;
			stm.setString(count, m.getVal08());	count++;
			stm.setString(count, m.getVal09());	count++;
			stm.setString(count, m.getVal10());	count++;
			// The bind order follows the SQL text: eleven SET values, then the two WHERE keys,
			// thirteen in all.
			stm.setInt(count, (modified ? 1 : 0));	count++;
			stm.setString(count, m.getAction());	count++;
			stm.setString(count, m.getMillis());	count++;
			return executeUpdateSQL(stm);  
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	public int deleteRecord(Object model) throws Exception{
		DAOStatement stm = null;
		StringBuilder sb = null;
		try {
	        ActionLog m = (ActionLog)model;
			sb = new StringBuilder();
			sb.append("DELETE FROM ").append(AppDb.TABLE_ACTIONLOG.getName());
			sb.append(" WHERE action= ? AND millis= ? ");              
			stm = DAOStatement.prepareStatement(sb.toString());
			int count = 1;
			stm.setString(count, m.getAction());	count++;
			stm.setString(count, m.getMillis());	count++;
			return executeUpdateSQL(stm);  
		} catch (Exception e) {
			throw e;
		}
	}
	


	@Override
	protected StringBuilder getSqlStatementForMassiveInsertOrReplace() {
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		// In SQLite, INSERT OR REPLACE removes a row that clashes on a unique or primary key and
		// then inserts, where a plain INSERT would fail on that clash.
		sb.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_ACTIONLOG.getName()).append(" (  ").append(AppDb.TABLE_ACTIONLOG.getColumns()).append(" ) ");
		sb.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");              
		return sb;
	}

	/**
	 * Joins the two key parts with '|', so action "ab" with millis "1" gives "ab|1".
	 */
	protected Object getRecordKeyFromObject(Object object) {
		// A null part becomes the text "null", so no action with millis "5" gives "null|5".
		ActionLog model = (ActionLog)object;
		String key0 = model.getAction();
		String key1 = model.getMillis();
		return (key0 + "|" + key1);
	}	
	
	
	@Override
	protected Object getRecordFromResultSet(DAOResultset rs) throws Exception {
		// Only the key and the ten val columns are read; the two integer columns written on insert
		// are not mapped.
		return new ActionLog(
				rs.getString("action"),
				rs.getString("millis"),
				rs.getString("val01"),
				rs.getString("val02"),
				rs.getString("val03"),
				rs.getString("val04"),
				rs.getString("val05"),
				rs.getString("val06"),
				rs.getString("val07"),
				rs.getString("val08"),
				rs.getString("val09"),
				rs.getString("val10")
		);
	}
	
	
}
