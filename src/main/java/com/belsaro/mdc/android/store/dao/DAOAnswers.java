/*
 * Reads and writes the answers table, where each row is keyed by the integer triple idd, idgr and
 * idq. SQL is built from AppDb.TABLE_ANSWERS, bound by position and run through helpers inherited
 * from ADAOMdc, and result rows become Answer objects in getRecordFromResultSet. Inserts write
 * seven values in getColumns() order: dttime, val, the three keys, a constant 0 and the modified
 * flag. Each method rethrows its exception unchanged.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.Answer;

import java.util.List;

class DAOAnswers extends ADAOMdc{

	DAOAnswers(AppDb db) {
		super(db.getSqliteDb(), AppDb.TABLE_ANSWERS);
	}

	
	/**
	 * Fetches one answer by its full key; the cast assumes executeOneQuerySQL returns an Answer
	 * built by getRecordFromResultSet.
	 */
	public Answer getRecord(int idd, int idgr, int idq)  throws Exception{
		DAOStatement stm = null;
		StringBuilder buffer = null;
		try {
			buffer = new StringBuilder();
			buffer.append("SELECT ").append(AppDb.TABLE_ANSWERS.getColumns()).append(" FROM  ").append(AppDb.TABLE_ANSWERS.getName());
			buffer.append(" WHERE idd= ? AND idgr= ? AND idq= ? ");              
			stm = DAOStatement.prepareStatement(buffer.toString());
			int count = 1;
			stm.setInt(count, idd);	count++;
			stm.setInt(count, idgr);	count++;
			stm.setInt(count, idq);	count++;
			return (Answer)executeOneQuerySQL(stm);  
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	/**
	 * Takes idq before idd, unlike the three-key overload, and filters on those two only, so it
	 * returns the answers for every idgr under that pair. The cast to List<Answer> is unchecked.
	 */
	public List<Answer> getRecord(int idq, int idd)  throws Exception{
		DAOStatement stm = null;
		StringBuilder buffer = null;
		try {
			buffer = new StringBuilder();
			buffer.append("SELECT ").append(AppDb.TABLE_ANSWERS.getColumns()).append(" FROM  ").append(AppDb.TABLE_ANSWERS.getName());
			buffer.append(" WHERE idq= ? AND idd= ? ");              
			stm = DAOStatement.prepareStatement(buffer.toString());
			int count = 1;
			stm.setInt(count, idq);	count++;
			stm.setInt(count, idd);	count++;
			return (List<Answer>)executeQuerySQL(stm);  
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	public List<Answer> getRecord() throws Exception{
		DAOStatement stm = null;
		StringBuilder buffer = null;
		try {
			buffer = new StringBuilder();
			buffer.append("SELECT ").append(AppDb.TABLE_ANSWERS.getColumns()).append(" FROM  ").append(AppDb.TABLE_ANSWERS.getName());
			stm = DAOStatement.prepareStatement(buffer.toString());
			return (List<Answer>)executeQuerySQL(stm);  
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	public int insertRecord(Object model, boolean modified)  throws Exception{
		DAOStatement stm = null;
		StringBuilder sb = null;
		try {
	        Answer m = (Answer)model;
			sb = new StringBuilder();
			sb.append("INSERT INTO ").append(AppDb.TABLE_ANSWERS.getName()).append(" ( ").append(AppDb.TABLE_ANSWERS.getColumns()).append(" ) ");
			// One placeholder per column; adding a column means changing this count, the count in
			// getSqlStatementForMassiveInsertOrReplace and both bind sequences.
			sb.append(" VALUES ( ?,?,?,?,?,?,? ) ");              
			stm = DAOStatement.prepareStatement(sb.toString());
			int count = 1;
			stm.setString(count, m.getDttime());	count++;
			stm.setString(count, m.getVal());	count++;
			stm.setInt(count, m.getIdd());	count++;
			stm.setInt(count, m.getIdgr());	count++;
			stm.setInt(count, m.getIdq());	count++;
			// The sixth column always starts at 0, and updateRecord does not set it.
			stm.setInt(count, 0);	count++;
			stm.setInt(count, (modified ? 1 : 0));	count++;
			return executeUpdateSQL(stm);  
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	/**
	 * Sets dttime, val and the modified flag on the row matching all three keys; binding puts the
	 * three SET values first, then idd, idgr and idq.
	 */
	public int updateRecord(Object model, boolean modified)  throws Exception{
		DAOStatement stm = null;
		StringBuilder sb = null;
		try {
	        Answer m = (Answer)model;
			sb = new StringBuilder();
			sb.append("UPDATE ").append(AppDb.TABLE_ANSWERS.getName()).append(" SET  dttime = ? ");
sb.append(",val = ? ");
sb.append(",modified = ? ");
			sb.append(" WHERE  idd = ? ");
sb.append(" AND idgr = ? ");
sb.append(" AND idq = ? ");
			stm = DAOStatement.prepareStatement(sb.toString());
			int count = 1;
			stm.setString(count, m.getDttime());	count++;
			stm.setString(count, m.getVal());	count++;
			stm.setInt(count, (modified ? 1 : 0));	count++;
			stm.setInt(count, m.getIdd());	count++;
			stm.setInt(count, m.getIdgr());	count++;
			stm.setInt(count, m.getIdq());	count++;
			return executeUpdateSQL(stm);  
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	public int deleteRecord(Object model) throws Exception{
		DAOStatement stm = null;
		StringBuilder sb = null;
		try {
	        Answer m = (Answer)model;
			sb = new StringBuilder();
			sb.append("DELETE FROM ").append(AppDb.TABLE_ANSWERS.getName());
			sb.append(" WHERE idd= ? AND idgr= ? AND idq= ? ");              
			stm = DAOStatement.prepareStatement(sb.toString());
			int count = 1;
			stm.setInt(count, m.getIdd());	count++;
			stm.setInt(count, m.getIdgr());	count++;
			stm.setInt(count, m.getIdq());	count++;
			return executeUpdateSQL(stm);  
		} catch (Exception e) {
			throw e;
		}
	}
	

	/**
	 * Binds the same seven values as insertRecord onto the statement from
	 * getMassiveInsertOrReplaceStatement, in the order of the VALUES list from
	 * getSqlStatementForMassiveInsertOrReplace.
	 */
	public int massiveInsertOrReplaceRecord(Object model, boolean modified) throws Exception{
		DAOStatement stm = null;
		try {
	        Answer m = (Answer)model;
	        stm = getMassiveInsertOrReplaceStatement();
			int count = 1;
			stm.setString(count, m.getDttime());	count++;
			stm.setString(count, m.getVal());	count++;
			stm.setInt(count, m.getIdd());	count++;
			stm.setInt(count, m.getIdgr());	count++;
			stm.setInt(count, m.getIdq());	count++;
			stm.setInt(count, 0);	count++;
			stm.setInt(count, (modified ? 1 : 0));	count++;
			return executeMassiveInsertOrReplaceSQL();  
		} catch (Exception e) {
			throw e;
		}
	}
		

	@Override
	protected Object getRecordFromResultSet(DAOResultset rs) throws Exception {
		// The Answer constructor takes idq, idgr, idd, val, dttime, an order unlike the column
		// order. Each column is read by name, so the arguments must follow the constructor, not
		// the table.
		return new Answer(
				rs.getInt("idq"),
				rs.getInt("idgr"),
				rs.getInt("idd"),
				rs.getString("val"),
				rs.getString("dttime")
		);
	}

	@Override
	protected StringBuilder getSqlStatementForMassiveInsertOrReplace() {
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		sb.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_ANSWERS.getName()).append(" ( ").append(AppDb.TABLE_ANSWERS.getColumns()).append(" ) ");
		sb.append(" VALUES ( ?,?,?,?,?,?,? ) ");
		return sb;
	}	
	

}
