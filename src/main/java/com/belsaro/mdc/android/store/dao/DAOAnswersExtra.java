/*
 * Maps AnswerExtra objects to and from the answers-extra table, where each row is addressed by the
 * four integers idd, idgr, idq and progressivo. Each SQL text is built from the table name and
 * column list that AppDb supplies. Values are bound by position through DAOStatement before a
 * base-class execute method runs the statement. Inserts, updates and the insert-or-replace path
 * all store the setAsModified flag as 1 or 0. Reads rebuild an AnswerExtra from each row by column
 * name, and getRecordKeyFromObject joins the same four key fields into one string.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.AnswerExtra;

import java.util.List;

class DAOAnswersExtra extends ADAOMdc{
	
	DAOAnswersExtra(AppDb appDb) {
		super(appDb.getSqliteDb(), AppDb.TABLE_ANSWERSEXTRA);
	}
	
	
	/**
	 * Parameters 1 to 4 are bound in WHERE-clause order. The cast needs executeOneQuerySQL to
	 * return an AnswerExtra or null.
	 */
	public AnswerExtra getRecord(int idd, int idgr, int idq, int progressivo) throws Exception{
		DAOStatement daoStatement = DAOStatement.prepareStatement(
				"SELECT "+AppDb.TABLE_ANSWERSEXTRA.getColumns()+" " +
				"FROM  "+AppDb.TABLE_ANSWERSEXTRA.getName()+" " +
				"WHERE idd= ? AND idgr= ? AND idq= ? AND progressivo= ? ");
			daoStatement.setInt(1, idd); 
			daoStatement.setInt(2, idgr); 
			daoStatement.setInt(3, idq); 
			daoStatement.setInt(4, progressivo); 
		return (AnswerExtra) executeOneQuerySQL(daoStatement);
	}
	

	/**
	 * Reads every row with no filter and no ORDER BY, so the list order is whatever SQLite
	 * returns.
	 */
	@Override
	public List getRecord() throws Exception{
		DAOStatement daoStatement = DAOStatement.prepareStatement(
				"SELECT "+AppDb.TABLE_ANSWERSEXTRA.getColumns()+" " +
				"FROM  "+AppDb.TABLE_ANSWERSEXTRA.getName());
		return executeQuerySQL(daoStatement);
	}
	

	
	public int insertRecord(Object obj, boolean setAsModified) throws Exception {
		AnswerExtra modelObject = (AnswerExtra) obj;
		// The seventeen placeholders fill columns in the order getColumns lists them, so the
		// bindings below must follow that list: eleven strings, then the four key integers, then
		// two flags. Adding or moving a column in AppDb means changing this count and every index
		// here, in updateRecord and in the insert-or-replace path.
		DAOStatement daoStatement = DAOStatement.prepareStatement(
				"INSERT INTO "+AppDb.TABLE_ANSWERSEXTRA.getName()+" ( "+AppDb.TABLE_ANSWERSEXTRA.getColumns()+" )  VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
			daoStatement.setString(1, modelObject.getKeyval());
			daoStatement.setString(2, modelObject.getVal01());
			daoStatement.setString(3, modelObject.getVal02());
			daoStatement.setString(4, modelObject.getVal03());
			daoStatement.setString(5, modelObject.getVal04());
			daoStatement.setString(6, modelObject.getVal05());
			daoStatement.setString(7, modelObject.getVal06());
			daoStatement.setString(8, modelObject.getVal07());
			daoStatement.setString(9, modelObject.getVal08());
			daoStatement.setString(10, modelObject.getVal09());
			daoStatement.setString(11, modelObject.getVal10());
			daoStatement.setInt(12, modelObject.getIdd());
			daoStatement.setInt(13, modelObject.getIdgr());
			daoStatement.setInt(14, modelObject.getIdq());
			daoStatement.setInt(15, modelObject.getProgressivo());
			// Position 16 is written as 0 whatever the model holds. Position 17 stores the
			// caller's flag as 1 for true and 0 for false.
			daoStatement.setInt(16, 0);
			daoStatement.setInt(17, setAsModified?1:0);
		return executeUpdateSQL(daoStatement);
	}

	
	public int massiveInsertOrReplaceRecord(Object obj, boolean setAsModified) throws Exception {
		AnswerExtra modelObject = (AnswerExtra) obj;

		// The statement comes from the base class and is not passed to
		// executeMassiveInsertOrReplaceSQL, so all seventeen values must be bound before that
		// call. The indices match insertRecord one for one.
		DAOStatement daoStatement = getMassiveInsertOrReplaceStatement();
		daoStatement.setString(1, modelObject.getKeyval());
		daoStatement.setString(2, modelObject.getVal01());
		daoStatement.setString(3, modelObject.getVal02());
		daoStatement.setString(4, modelObject.getVal03());
		daoStatement.setString(5, modelObject.getVal04());
		daoStatement.setString(6, modelObject.getVal05());
		daoStatement.setString(7, modelObject.getVal06());
		daoStatement.setString(8, modelObject.getVal07());
		daoStatement.setString(9, modelObject.getVal08());
		daoStatement.setString(10, modelObject.getVal09());
		daoStatement.setString(11, modelObject.getVal10());
		daoStatement.setInt(12, modelObject.getIdd());
		daoStatement.setInt(13, modelObject.getIdgr());
		daoStatement.setInt(14, modelObject.getIdq());
		daoStatement.setInt(15, modelObject.getProgressivo());
		daoStatement.setInt(16, 0);
		daoStatement.setInt(17, setAsModified?1:0);
		return executeMassiveInsertOrReplaceSQL();
	}
	

	
	public int updateRecord(Object obj, boolean setAsModified) throws Exception {
		AnswerExtra modelObject = (AnswerExtra) obj;
		// Only keyval, val01 to val10 and modified are rewritten. The four key columns appear only
		// in the WHERE clause at positions 13 to 16, so a changed key cannot be saved through this
		// method.
		DAOStatement daoStatement = DAOStatement.prepareStatement(
				"UPDATE "+AppDb.TABLE_ANSWERSEXTRA.getName()+" SET  keyval = ? ,val01 = ? ,val02 = ? ,val03 = ? ,val04 = ? ,val05 = ? ,val06 = ? ,val07 = ? ,val08 = ? ,val09 = ? ,val10 = ? ,modified = ?  WHERE  idd = ?  AND idgr = ?  AND idq = ?  AND progressivo = ? ");
			daoStatement.setString(1, modelObject.getKeyval());
			daoStatement.setString(2, modelObject.getVal01());
			daoStatement.setString(3, modelObject.getVal02());
			daoStatement.setString(4, modelObject.getVal03());
			daoStatement.setString(5, modelObject.getVal04());
			daoStatement.setString(6, modelObject.getVal05());
			daoStatement.setString(7, modelObject.getVal06());
			daoStatement.setString(8, modelObject.getVal07());
			daoStatement.setString(9, modelObject.getVal08());
			daoStatement.setString(10, modelObject.getVal09());
			daoStatement.setString(11, modelObject.getVal10());
			daoStatement.setInt(12, setAsModified?1:0);
			daoStatement.setInt(13, modelObject.getIdd());
			daoStatement.setInt(14, modelObject.getIdgr());
			daoStatement.setInt(15, modelObject.getIdq());
			daoStatement.setInt(16, modelObject.getProgressivo());
		return executeUpdateSQL(daoStatement);
	}
	

	
	public	int deleteRecord(Object obj) throws Exception {
		AnswerExtra modelObject = (AnswerExtra) obj;
		// Rows are matched on all four key parts taken from the model. The value fields of the
		// object play no part.
		DAOStatement daoStatement = DAOStatement.prepareStatement(
				"DELETE FROM "+AppDb.TABLE_ANSWERSEXTRA.getName()+" " +
				"WHERE idd= ? AND idgr= ? AND idq= ? AND progressivo= ? ");
			daoStatement.setInt(1, modelObject.getIdd()); 
			daoStatement.setInt(2, modelObject.getIdgr()); 
			daoStatement.setInt(3, modelObject.getIdq()); 
			daoStatement.setInt(4, modelObject.getProgressivo()); 
		return executeUpdateSQL(daoStatement);
	}
	

	
	/**
	 * INSERT OR REPLACE makes SQLite delete a row that clashes on a unique or primary key and
	 * insert the new one, instead of failing. The seventeen placeholders must stay in step with
	 * massiveInsertOrReplaceRecord.
	 */
	protected StringBuilder getSqlStatementForMassiveInsertOrReplace(){
		StringBuilder sql = new StringBuilder();
		sql.setLength(0);
		sql.append("INSERT OR REPLACE INTO "+AppDb.TABLE_ANSWERSEXTRA.getName()+" (  "+AppDb.TABLE_ANSWERSEXTRA.getColumns()+" ) "); 
		sql.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
		return sql;
	}
	

	
	//Questa funzione serve per creare una chiave di n elementi concatenandoli
	protected Object getRecordKeyFromObject(Object obj){
		// The key fields are joined with a pipe, e.g. 3, 7, 12 and 1 give "3|7|12|1". The
		// separator keeps keys such as 1,23 and 12,3 from both becoming "123".
		AnswerExtra modelObject = (AnswerExtra) obj;
		String recordKey = "";
		recordKey = recordKey + String.valueOf(modelObject.getIdd());
		recordKey = recordKey + "|" + String.valueOf(modelObject.getIdgr());
		recordKey = recordKey + "|" + String.valueOf(modelObject.getIdq());
		recordKey = recordKey + "|" + String.valueOf(modelObject.getProgressivo());
		return recordKey;
	}
	

	
	/**
	 * Columns are read by name, so this does not depend on the getColumns order. The arguments
	 * must still follow the AnswerExtra constructor: the eleven strings come before the four key
	 * integers.
	 */
	protected Object getRecordFromResultSet(DAOResultset rsRecord) throws Exception {
		return new AnswerExtra( 
		 rsRecord.getString("keyval"),
		 rsRecord.getString("val01"),
		 rsRecord.getString("val02"),
		 rsRecord.getString("val03"),
		 rsRecord.getString("val04"),
		 rsRecord.getString("val05"),
		 rsRecord.getString("val06"),
		 rsRecord.getString("val07"),
		 rsRecord.getString("val08"),
		 rsRecord.getString("val09"),
		 rsRecord.getString("val10"),
		 rsRecord.getInt("idd"),
		 rsRecord.getInt("idgr"),
		 rsRecord.getInt("idq"),
		 rsRecord.getInt("progressivo") );
	}
	
}
