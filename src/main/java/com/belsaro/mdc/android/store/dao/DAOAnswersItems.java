/*
 * Maps AnswerItem objects to the answer-items table, where each row is addressed by idi together
 * with idri. Reads, inserts, updates, deletes and bulk insert-or-replace are all built from
 * AppDb's table name and column list. getAvailableAnswerItems lists the items of one idri in
 * itemorder order. The model's desc value is stored in the descrizione column.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.AnswerItem;

import java.util.List;

class DAOAnswersItems extends ADAOMdc{
	
	DAOAnswersItems(AppDb appDb) {
		super(appDb.getSqliteDb(), AppDb.TABLE_ANSWERSITEMS);
	}
	
	
	/**
	 * Looks up one item by idi and idri, bound in WHERE-clause order. The cast needs an AnswerItem
	 * or null back.
	 */
	protected AnswerItem getRecord(int idi, int idri) throws Exception{
		DAOStatement daoStatement = DAOStatement.prepareStatement(
				"SELECT "+AppDb.TABLE_ANSWERSITEMS.getColumns()+" " +
				"FROM  "+AppDb.TABLE_ANSWERSITEMS.getName()+" " +
				"WHERE idi= ? AND idri= ? ");
			daoStatement.setInt(1, idi); 
			daoStatement.setInt(2, idri); 
		return (AnswerItem) executeOneQuerySQL(daoStatement);
	}
	

	/**
	 * Reads every item of the table with no filter and no ordering.
	 */
	@Override
	protected List getRecord() throws Exception{
		DAOStatement daoStatement = DAOStatement.prepareStatement(
				"SELECT "+AppDb.TABLE_ANSWERSITEMS.getColumns()+" " +
				"FROM  "+AppDb.TABLE_ANSWERSITEMS.getName());
		return executeQuerySQL(daoStatement);
	}
	

	
	public int insertRecord(Object obj, boolean setAsModified) throws Exception {
		AnswerItem modelObject = (AnswerItem) obj;
		// The six placeholders follow getColumns order: descrizione, varreturn, idi, idri,
		// itemorder, then the flag as 1 or 0. This table has no position bound to a constant 0,
		// unlike the extra and group tables.
		DAOStatement daoStatement = DAOStatement.prepareStatement(
				"INSERT INTO "+AppDb.TABLE_ANSWERSITEMS.getName()+" ( "+AppDb.TABLE_ANSWERSITEMS.getColumns()+" )  VALUES ( ?,?,?,?,?,? ) ");
			daoStatement.setString(1, modelObject.getDesc());
			daoStatement.setString(2, modelObject.getVarreturn());
			daoStatement.setInt(3, modelObject.getIdi());
			daoStatement.setInt(4, modelObject.getIdri());
			daoStatement.setInt(5, modelObject.getItemorder());
			daoStatement.setInt(6, setAsModified?1:0);
		return executeUpdateSQL(daoStatement);
	}

	
	public int updateRecord(Object obj, boolean setAsModified) throws Exception {
		AnswerItem modelObject = (AnswerItem) obj;
		// idi and idri are bound last, at 5 and 6, because they follow the SET list. Only the
		// description, return value, order and modified flag change.
		DAOStatement daoStatement = DAOStatement.prepareStatement(
				"UPDATE "+AppDb.TABLE_ANSWERSITEMS.getName()+" SET  descrizione = ? ,varreturn = ? ,itemorder = ? ,modified = ?  WHERE  idi = ?  AND idri = ? ");
			daoStatement.setString(1, modelObject.getDesc());
			daoStatement.setString(2, modelObject.getVarreturn());
			daoStatement.setInt(3, modelObject.getItemorder());
			daoStatement.setInt(4, setAsModified?1:0);
			daoStatement.setInt(5, modelObject.getIdi());
			daoStatement.setInt(6, modelObject.getIdri());
		return executeUpdateSQL(daoStatement);
	}
	

	
	/**
	 * Rows are matched on idi and idri only.
	 */
	public	int deleteRecord(Object obj) throws Exception {
		AnswerItem modelObject = (AnswerItem) obj;
		DAOStatement daoStatement = DAOStatement.prepareStatement(
				"DELETE FROM "+AppDb.TABLE_ANSWERSITEMS.getName()+" " +
				"WHERE idi= ? AND idri= ? ");
			daoStatement.setInt(1, modelObject.getIdi()); 
			daoStatement.setInt(2, modelObject.getIdri()); 
		return executeUpdateSQL(daoStatement);
	}
	

	
	public int massiveInsertOrReplaceRecord(Object obj, boolean setAsModified) throws Exception {
		AnswerItem modelObject = (AnswerItem) obj;

		// Uses the same six indices as insertRecord on the base-class statement. The statement
		// must be fully bound before executeMassiveInsertOrReplaceSQL runs.
		DAOStatement daoStatement = getMassiveInsertOrReplaceStatement();
		daoStatement.setString(1, modelObject.getDesc());
		daoStatement.setString(2, modelObject.getVarreturn());
		daoStatement.setInt(3, modelObject.getIdi());
		daoStatement.setInt(4, modelObject.getIdri());
		daoStatement.setInt(5, modelObject.getItemorder());
		daoStatement.setInt(6, setAsModified?1:0);
		return executeMassiveInsertOrReplaceSQL();
	}
	

	
	/**
	 * Returns the items of one idri sorted by itemorder, ascending as SQL defaults. Items with
	 * equal itemorder come back in no fixed order.
	 */
	protected List getAvailableAnswerItems(int idri) throws Exception{
		DAOStatement daoStatement = DAOStatement.prepareStatement(
				"SELECT "+AppDb.TABLE_ANSWERSITEMS.getColumns()+" " +
				"FROM  "+AppDb.TABLE_ANSWERSITEMS.getName()+" " +
				"WHERE idri= ?  ORDER BY itemorder");
			daoStatement.setInt(1, idri); 
		return executeQuerySQL(daoStatement);
	}
	

	
	/**
	 * Columns are read by name, so descrizione feeds the first constructor argument whatever the
	 * column order is.
	 */
	protected Object getRecordFromResultSet(DAOResultset rsRecord) throws Exception {
		return new AnswerItem( 
		 rsRecord.getString("descrizione"),
		 rsRecord.getString("varreturn"),
		 rsRecord.getInt("idi"),
		 rsRecord.getInt("idri"),
		 rsRecord.getInt("itemorder") );
	}
	

	
	/**
	 * The six placeholders must stay in step with getColumns and with the indices bound in
	 * massiveInsertOrReplaceRecord.
	 */
	protected StringBuilder getSqlStatementForMassiveInsertOrReplace(){
		StringBuilder sql = new StringBuilder();
		sql.setLength(0);
		sql.append("INSERT OR REPLACE INTO "+AppDb.TABLE_ANSWERSITEMS.getName()+" ( "+AppDb.TABLE_ANSWERSITEMS.getColumns()+" ) "); 
		sql.append(" VALUES ( ?,?,?,?,?,? ) ");
		return sql;
	}
	
}
