/*
 * Reads and writes the extended answers table, where a row is keyed by idd, idgr, idq and
 * progressivo, so rows that share the first three are told apart by progressivo. SQL is built from
 * AppDb.TABLE_ANSWERSEXT, parameters are bound by position and run through helpers inherited from
 * ADAOMdc, and rows become AnswerExt objects in getRecordFromResultSet. Inserts carry seventeen
 * values: keyval, val01 to val10, the four keys, a constant 0 and the modified flag, in the order
 * getColumns() must yield. Exceptions are rethrown unchanged.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.AnswerExt;

import java.util.List;

class DAOAnswersExt extends ADAOMdc{

	DAOAnswersExt(AppDb db) {
		super(db.getSqliteDb(), AppDb.TABLE_ANSWERSEXT);
	}

	
	/**
	 * Reads the row matching all four key parts.
	 */
	public AnswerExt getRecord(int idd, int idgr, int idq, int progressivo)  throws Exception{
		DAOStatement stm = null;
		StringBuilder buffer = null;
		try {
			buffer = new StringBuilder();
			buffer.append("SELECT ").append(AppDb.TABLE_ANSWERSEXT.getColumns()).append(" FROM  ").append(AppDb.TABLE_ANSWERSEXT.getName());
			buffer.append(" WHERE idd= ? AND idgr= ? AND idq= ? AND progressivo= ? ");              
			stm = DAOStatement.prepareStatement(buffer.toString());
			int count = 1;
			stm.setInt(count, idd);	count++;
			stm.setInt(count, idgr);	count++;
			stm.setInt(count, idq);	count++;
			stm.setInt(count, progressivo);	count++;
			return (AnswerExt)executeOneQuerySQL(stm);  
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	/**
	 * Filters on idq and idd only, so the raw List holds every row for that pair across all idgr
	 * and progressivo values. idq comes first here, unlike in the four-key lookup.
	 */
	public List getRecord(int idq, int idd)  throws Exception{
		DAOStatement stm = null;
		StringBuilder buffer = null;
		try {
			buffer = new StringBuilder();
			buffer.append("SELECT ").append(AppDb.TABLE_ANSWERSEXT.getColumns()).append(" FROM  ").append(AppDb.TABLE_ANSWERSEXT.getName());
			buffer.append(" WHERE idq= ? AND idd= ? ");              
			stm = DAOStatement.prepareStatement(buffer.toString());
			int count = 1;
			stm.setInt(count, idq);	count++;
			stm.setInt(count, idd);	count++;
			return executeQuerySQL(stm);  
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	/**
	 * Unfiltered read of the whole table.
	 */
	public List getRecord() throws Exception{
		DAOStatement stm = null;
		StringBuilder buffer = null;
		try {
			buffer = new StringBuilder();
			buffer.append("SELECT ").append(AppDb.TABLE_ANSWERSEXT.getColumns()).append(" FROM  ").append(AppDb.TABLE_ANSWERSEXT.getName());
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
	        AnswerExt m = (AnswerExt)model;
			sb = new StringBuilder();
			sb.append("INSERT INTO ").append(AppDb.TABLE_ANSWERSEXT.getName()).append(" ( ").append(AppDb.TABLE_ANSWERSEXT.getColumns()).append(" ) ");
			// Seventeen placeholders for seventeen bound values. This count, the count in
			// getSqlStatementForMassiveInsertOrReplace and the bind sequences in insertRecord and
			// massiveInsertOrReplaceRecord must all stay in step with getColumns().
			sb.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");              
			stm = DAOStatement.prepareStatement(sb.toString());
			int count = 1;
			stm.setString(count, m.getKeyval());	count++;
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
			stm.setInt(count, m.getIdd());	count++;
			stm.setInt(count, m.getIdgr());	count++;
			stm.setInt(count, m.getIdq());	count++;
			stm.setInt(count, m.getProgressivo());	count++;
			// Position 16 is always 0 on insert and is not in updateRecord's SET list, so an
			// update leaves it as inserted.
			stm.setInt(count, 0);	count++;
			stm.setInt(count, (modified ? 1 : 0));	count++;
			return executeUpdateSQL(stm);  
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	/**
	 * Rewrites keyval, the ten values and the modified flag for one four-part key; this method
	 * cannot change the keys.
	 */
	public int updateRecord(Object model, boolean modified)  throws Exception{
		DAOStatement stm = null;
		StringBuilder sb = null;
		try {
	        AnswerExt m = (AnswerExt)model;
			sb = new StringBuilder();
			sb.append("UPDATE ").append(AppDb.TABLE_ANSWERSEXT.getName()).append(" SET  keyval = ? ");
sb.append(",val01 = ? ");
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
			sb.append(" WHERE  idd = ? ");
sb.append(" AND idgr = ? ");
sb.append(" AND idq = ? ");
sb.append(" AND progressivo = ? ");
			stm = DAOStatement.prepareStatement(sb.toString());
			int count = 1;
			stm.setString(count, m.getKeyval());	count++;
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
			// After the twelve SET values, the four WHERE keys take positions 13 to 16, sixteen
			// parameters in all.
			stm.setInt(count, (modified ? 1 : 0));	count++;
			stm.setInt(count, m.getIdd());	count++;
			stm.setInt(count, m.getIdgr());	count++;
			stm.setInt(count, m.getIdq());	count++;
			stm.setInt(count, m.getProgressivo());	count++;
			return executeUpdateSQL(stm);  
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	/**
	 * Deletes the rows matching all four key parts and passes back what executeUpdateSQL returns.
	 */
	public int deleteRecord(Object model) throws Exception{
		DAOStatement stm = null;
		StringBuilder sb = null;
		try {
	        AnswerExt m = (AnswerExt)model;
			sb = new StringBuilder();
			sb.append("DELETE FROM ").append(AppDb.TABLE_ANSWERSEXT.getName());
			sb.append(" WHERE idd= ? AND idgr= ? AND idq= ? AND progressivo= ? ");              
			stm = DAOStatement.prepareStatement(sb.toString());
			int count = 1;
			stm.setInt(count, m.getIdd());	count++;
			stm.setInt(count, m.getIdgr());	count++;
			stm.setInt(count, m.getIdq());	count++;
			stm.setInt(count, m.getProgressivo());	count++;
			return executeUpdateSQL(stm);  
		} catch (Exception e) {
			throw e;
		}
	}
	

	/**
	 * Binds the same seventeen values as insertRecord onto the statement from
	 * getMassiveInsertOrReplaceStatement. SQLite's INSERT OR REPLACE then replaces a row that
	 * clashes on a unique key instead of failing.
	 */
	public int massiveInsertOrReplaceRecord(Object model, boolean modified) throws Exception{
		DAOStatement stm = null;
		try {
	        AnswerExt m = (AnswerExt)model;
	        stm = getMassiveInsertOrReplaceStatement();
			int count = 1;
			stm.setString(count, m.getKeyval());	count++;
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
			stm.setInt(count, m.getIdd());	count++;
			stm.setInt(count, m.getIdgr());	count++;
			stm.setInt(count, m.getIdq());	count++;
			stm.setInt(count, m.getProgressivo());	count++;
			stm.setInt(count, 0);	count++;
			stm.setInt(count, (modified ? 1 : 0));	count++;
			return executeMassiveInsertOrReplaceSQL();  
		} catch (Exception e) {
			throw e;
		}
	}
		

	@Override
	protected Object getRecordFromResultSet(DAOResultset rs) throws Exception {
		// AnswerExt takes idq, idd, idgr, progressivo, then keyval and the ten values. That key
		// order differs from both the column order and the Answer constructor, so keep it as it
		// is. The constant-0 and modified columns are not read.
		return new AnswerExt(
				rs.getInt("idq"),
				rs.getInt("idd"),
				rs.getInt("idgr"),
				rs.getInt("progressivo"),
				rs.getString("keyval"),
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

	@Override
	protected StringBuilder getSqlStatementForMassiveInsertOrReplace() {
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		sb.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_ANSWERSEXT.getName()).append(" ( ").append(AppDb.TABLE_ANSWERSEXT.getColumns()).append(" ) ");
		sb.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
		return sb;
	}	
	

}
