/*
 * Maps AnswerGroup objects to the answer-groups table, whose rows are addressed by the pair idgr
 * and idq. The SQL is assembled from AppDb's table name and column list, and values are bound by
 * position. Insert, update and insert-or-replace all store the setAsModified flag as 1 or 0. Rows
 * read back become AnswerGroup objects built by column name.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.AnswerGroup;

import java.util.List;

class DAOAnswersGroups extends ADAOMdc{
	
	DAOAnswersGroups(AppDb appDb) {
		super(appDb.getSqliteDb(), AppDb.TABLE_ANSWERSGROUPS);
	}
	
	
	/**
	 * Fetches the row for one idgr and idq pair. The cast needs the base query to return an
	 * AnswerGroup or null.
	 */
	public AnswerGroup getRecord(int idgr, int idq) throws Exception{
		DAOStatement daoStatement = DAOStatement.prepareStatement(
				"SELECT "+AppDb.TABLE_ANSWERSGROUPS.getColumns()+" " +
				"FROM  "+AppDb.TABLE_ANSWERSGROUPS.getName()+" " +
				"WHERE idgr= ? AND idq= ? ");
			daoStatement.setInt(1, idgr); 
			daoStatement.setInt(2, idq); 
		return (AnswerGroup) executeOneQuerySQL(daoStatement);
	}
	

	/**
	 * Returns every row with no filter and no ordering.
	 */
	@Override
	public List getRecord() throws Exception{
		DAOStatement daoStatement = DAOStatement.prepareStatement(
				"SELECT "+AppDb.TABLE_ANSWERSGROUPS.getColumns()+" " +
				"FROM  "+AppDb.TABLE_ANSWERSGROUPS.getName());
		return executeQuerySQL(daoStatement);
	}
	

	
	public int insertRecord(Object obj, boolean setAsModified) throws Exception {
		AnswerGroup modelObject = (AnswerGroup) obj;
		// The twelve placeholders are bound in getColumns order: the two time strings, the two key
		// integers, location and custom1 to custom5. Position 11 is always 0 and position 12 holds
		// the flag. A change to the column list in AppDb must be mirrored here and in the
		// insert-or-replace text.
		DAOStatement daoStatement = DAOStatement.prepareStatement(
				"INSERT INTO "+AppDb.TABLE_ANSWERSGROUPS.getName()+" ( "+AppDb.TABLE_ANSWERSGROUPS.getColumns()+" )  VALUES ( ?,?,?,?,?,?,?,?,?,?,?,? ) ");
			daoStatement.setString(1, modelObject.getDtttimeend());
			daoStatement.setString(2, modelObject.getDttimestart());
			daoStatement.setInt(3, modelObject.getIdgr());
			daoStatement.setInt(4, modelObject.getIdq());
			daoStatement.setString(5, modelObject.getLocation());
			daoStatement.setString(6, modelObject.getCustom1());
			daoStatement.setString(7, modelObject.getCustom2());
			daoStatement.setString(8, modelObject.getCustom3());
			daoStatement.setString(9, modelObject.getCustom4());
			daoStatement.setString(10, modelObject.getCustom5());
			daoStatement.setInt(11, 0);
			daoStatement.setInt(12, setAsModified?1:0);
		return executeUpdateSQL(daoStatement);
	}

	
	public int updateRecord(Object obj, boolean setAsModified) throws Exception {
		AnswerGroup modelObject = (AnswerGroup) obj;
		// Every non-key column plus modified is rewritten. idgr and idq sit only in the WHERE
		// clause, at positions 10 and 11, so this method never changes the key itself.
		DAOStatement daoStatement = DAOStatement.prepareStatement(
				"UPDATE "+AppDb.TABLE_ANSWERSGROUPS.getName()+" SET  dttimeend = ? ,dttimestart = ? ,location = ? ,custom1 = ? ,custom2 = ? ,custom3 = ? ,custom4 = ? ,custom5 = ? ,modified = ?  WHERE  idgr = ?  AND idq = ? ");
			daoStatement.setString(1, modelObject.getDtttimeend());
			daoStatement.setString(2, modelObject.getDttimestart());
			daoStatement.setString(3, modelObject.getLocation());
			daoStatement.setString(4, modelObject.getCustom1());
			daoStatement.setString(5, modelObject.getCustom2());
			daoStatement.setString(6, modelObject.getCustom3());
			daoStatement.setString(7, modelObject.getCustom4());
			daoStatement.setString(8, modelObject.getCustom5());
			daoStatement.setInt(9, setAsModified?1:0);
			daoStatement.setInt(10, modelObject.getIdgr());
			daoStatement.setInt(11, modelObject.getIdq());
		return executeUpdateSQL(daoStatement);
	}
	

	
	public	int deleteRecord(Object obj) throws Exception {
		AnswerGroup modelObject = (AnswerGroup) obj;
		// Rows are matched on idgr and idq only; the other fields of the object are ignored.
		DAOStatement daoStatement = DAOStatement.prepareStatement(
				"DELETE FROM "+AppDb.TABLE_ANSWERSGROUPS.getName()+" " +
				"WHERE idgr= ? AND idq= ? ");
			daoStatement.setInt(1, modelObject.getIdgr()); 
			daoStatement.setInt(2, modelObject.getIdq()); 
		return executeUpdateSQL(daoStatement);
	}
	

	
	public int massiveInsertOrReplaceRecord(Object obj, boolean setAsModified) throws Exception {
		AnswerGroup modelObject = (AnswerGroup) obj;

		// Binds the base-class statement with the same twelve indices as insertRecord. The
		// statement is not passed to the execute call, so binding must finish first.
		DAOStatement daoStatement = getMassiveInsertOrReplaceStatement();
		daoStatement.setString(1, modelObject.getDtttimeend());
		daoStatement.setString(2, modelObject.getDttimestart());
		daoStatement.setInt(3, modelObject.getIdgr());
		daoStatement.setInt(4, modelObject.getIdq());
		daoStatement.setString(5, modelObject.getLocation());
		daoStatement.setString(6, modelObject.getCustom1());
		daoStatement.setString(7, modelObject.getCustom2());
		daoStatement.setString(8, modelObject.getCustom3());
		daoStatement.setString(9, modelObject.getCustom4());
		daoStatement.setString(10, modelObject.getCustom5());
		daoStatement.setInt(11, 0);
		daoStatement.setInt(12, setAsModified?1:0);
		return executeMassiveInsertOrReplaceSQL();
	}
	

	/**
	 * The constructor takes idq before idgr and the start time before the end time, the reverse of
	 * the insert order. Swapping either pair would silently mix up two values of the same type.
	 */
	protected Object getRecordFromResultSet(DAOResultset rsRecord) throws Exception {
		return new AnswerGroup( 
		 rsRecord.getInt("idq"),
		 rsRecord.getInt("idgr"),
		 rsRecord.getString("dttimestart"),
		 rsRecord.getString("dttimeend"),
		 rsRecord.getString("location"),
		 rsRecord.getString("custom1"),
		 rsRecord.getString("custom2"),
		 rsRecord.getString("custom3"),
		 rsRecord.getString("custom4"),
		 rsRecord.getString("custom5") );
	}
	
	
	/**
	 * With INSERT OR REPLACE, SQLite replaces a row that clashes on a unique key instead of
	 * failing. The twelve placeholders must match getColumns and massiveInsertOrReplaceRecord.
	 */
	protected StringBuilder getSqlStatementForMassiveInsertOrReplace(){
		StringBuilder sql = new StringBuilder();
		sql.setLength(0);
		sql.append("INSERT OR REPLACE INTO "+AppDb.TABLE_ANSWERSGROUPS.getName()+" ( "+AppDb.TABLE_ANSWERSGROUPS.getColumns()+" ) "); 
		sql.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,? ) ");
		return sql;
	}
	
}
