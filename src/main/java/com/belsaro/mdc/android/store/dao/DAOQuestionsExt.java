/*
 * Stores and reads extension rows for questions in one SQLite table through the statement helpers
 * inherited from ADAOMdc. A row is keyed by idd, idq and type, and single-row select, update and
 * delete filter on all three. Each row holds five text values, data01 to data05; insert and INSERT
 * OR REPLACE bind them with the key and the sync flag into 9 positional placeholders that must
 * match the table's column list.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.QuestionExt;

import java.util.List;

public class DAOQuestionsExt extends ADAOMdc  {	

    DAOQuestionsExt(AppDb db) {
		// Hands the base class the SQLite database from AppDb and the questions-ext table
		// descriptor.
		super(db.getSqliteDb(), AppDb.TABLE_QUESTIONSEXT);
	}	
     
	
	/**
	 * SELECT questions_ext by table key
	*/
	public QuestionExt getRecord(int idd,int idq,int type) throws Exception {
		 
		// All three key columns are bound, so the helper's result, cast to QuestionExt, is the
		// single row for that idd, idq and type.
		DAOStatement stm = DAOStatement.prepareStatement("SELECT " + AppDb.TABLE_QUESTIONSEXT.getColumns() + " FROM  " + AppDb.TABLE_QUESTIONSEXT.getName() + " WHERE idd= ? AND idq= ? AND type= ? ");

		stm.setInt(1, idd);
		stm.setInt(2, idq);
		stm.setInt(3, type);

		return (QuestionExt) this.executeOneQuerySQL(stm);

	}
	
	/**
	 * SELECT questions_ext
	*/
	public  List getRecord() throws Exception {
		
		// Reads every row, unfiltered and unsorted.
		String sql = "SELECT " + AppDb.TABLE_QUESTIONSEXT.getColumns() + " FROM  " + AppDb.TABLE_QUESTIONSEXT.getName();
		DAOStatement stm = DAOStatement.prepareStatement(sql);
		
		return this.executeQuerySQL(stm);
		
	}
	
	/**
	 * INSERT questions_ext
	*/
	public int insertRecord(Object pDbObj,boolean sync) throws Exception {
	
		QuestionExt tmp = (QuestionExt)pDbObj;
		

		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ").append(AppDb.TABLE_QUESTIONSEXT.getName()).append(" ( ").append(AppDb.TABLE_QUESTIONSEXT.getColumns()).append(" )  ");
		// 9 placeholders matched by position to the names from getColumns(); a change to that list
		// needs this count and the indexes below changed too.
		sql.append(" VALUES ( ?,?,?,?,?,?,?,?,? ) ");

		DAOStatement stm =DAOStatement.prepareStatement(sql.toString());
	    
		// Positions 1 to 5 are the data texts, 6 to 8 the key and 9 the sync flag as 1 or 0.
		stm.setString(1, tmp.getData01());
		stm.setString(2, tmp.getData02());
		stm.setString(3, tmp.getData03());
		stm.setString(4, tmp.getData04());
		stm.setString(5, tmp.getData05());
		stm.setInt   (6, tmp.getIdd());
		stm.setInt   (7, tmp.getIdq());
		stm.setInt   (8, tmp.getType());
		stm.setInt   (9, sync?1:0);

		int result = executeUpdateSQL(stm);
		
		return result;
	
	}

	@Override
	public int massiveInsertOrReplaceRecord(Object pDbObj,boolean sync) throws Exception {
	 
		QuestionExt tmp = (QuestionExt)pDbObj;
		
		// Binds onto the statement held by the base class with the same indexes as insertRecord,
		// since both statements share the column list and placeholder count.
		DAOStatement stm = getMassiveInsertOrReplaceStatement();
		
		stm.setString(1, tmp.getData01());
		stm.setString(2, tmp.getData02());
		stm.setString(3, tmp.getData03());
		stm.setString(4, tmp.getData04());
		stm.setString(5, tmp.getData05());
		stm.setInt   (6, tmp.getIdd());
		stm.setInt   (7, tmp.getIdq());
		stm.setInt   (8, tmp.getType());
		stm.setInt   (9, sync?1:0);

		
		// Takes no argument, so it relies on the statement bound above.
		int result = executeMassiveInsertOrReplaceSQL();
		
		return result;
	
	}
	
	/**
	 * UPDATE questions_ext
	*/
	public int updateRecord(Object pDbObj,boolean sync) throws Exception {
	
		QuestionExt tmp = (QuestionExt)pDbObj;
		
		StringBuilder sql = new StringBuilder();
        // Columns are named, so this does not depend on getColumns() order; idd, idq and type are
        // used only in WHERE and are never changed here.
        sql.append("UPDATE ").append(AppDb.TABLE_QUESTIONSEXT.getName()).append(" SET ");
        sql.append(" data01 = ? ");
        sql.append(" ,data02 = ? ");
        sql.append(" ,data03 = ? ");
        sql.append(" ,data04 = ? ");
        sql.append(" ,data05 = ? ");
        sql.append(" ,modified = ? ");
        sql.append(" WHERE ");
        sql.append(" idd = ? ");
        sql.append(" AND idq = ? ");
        sql.append(" AND type = ? ");

        DAOStatement stm =  DAOStatement.prepareStatement(sql.toString());
       
		// Indexes follow the SQL text: 1 to 5 the data values, 6 modified as 1 or 0 from sync, 7
		// to 9 the key.
		stm.setString(1, tmp.getData01());
		stm.setString(2, tmp.getData02());
		stm.setString(3, tmp.getData03());
		stm.setString(4, tmp.getData04());
		stm.setString(5, tmp.getData05());
		stm.setInt   (6, sync?1:0);
		stm.setInt   (7, tmp.getIdd()); 
		stm.setInt   (8, tmp.getIdq());
		stm.setInt   (9, tmp.getType());
		
		int result = executeUpdateSQL(stm);
		
		return result;
		
	}
	
	/**
	 * DELETE questions_ext
	*/
	public int deleteRecord(Object pDbObj) throws Exception {
	
		QuestionExt tmp = (QuestionExt)pDbObj;
	
		// Only the key fields of the passed object are used; the data fields are ignored.
		String sql = "DELETE FROM " + AppDb.TABLE_QUESTIONSEXT.getName() + " WHERE idd= ? AND idq= ? AND type= ? ";

		DAOStatement stm = DAOStatement.prepareStatement(sql);
		
		stm.setInt(1, tmp.getIdd());
		stm.setInt(2, tmp.getIdq());
		stm.setInt(3, tmp.getType());
		
		int result = executeUpdateSQL(stm);

		return result;
		
	}
	
	
	
	
	/**
     * Return the sql instruction for MASSIVE INSERT
     */
    protected StringBuilder getSqlStatementForMassiveInsertOrReplace() { 
            
            StringBuilder stm = new StringBuilder();
          
            stm.setLength(0);
            // INSERT OR REPLACE makes SQLite remove any row that would break a unique or primary
            // key constraint before inserting, so a repeated key overwrites.
            stm.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_QUESTIONSEXT.getName()).append(" (  ").append(AppDb.TABLE_QUESTIONSEXT.getColumns()).append(" ) ");
            stm.append(" VALUES ( ?,?,?,?,?,?,?,?,? ) ");
            
            return stm;
            
    }
    
    /**
     * Builds the key as idd, idq and type turned into text and joined with '|'. For
     * example, idd 3, idq 15 and type 2 give "3|15|2".
     */
    protected Object getRecordKeyFromObject(Object model) {
  
    	QuestionExt tmp = (QuestionExt) model;
    	
    	return (String.valueOf(tmp.getIdd())+"|"+String.valueOf(tmp.getIdq())+"|"+String.valueOf(tmp.getType()));
  
    }
    
    @Override
	protected Object getRecordFromResultSet(DAOResultset rs) throws Exception {
		
		// Arguments follow QuestionExt's constructor order, which is the same as the insert
		// binding order without the sync flag.
		return new QuestionExt(rs.getString("data01"), 
                                 rs.getString("data02"), 
                                 rs.getString("data03"), 
                                 rs.getString("data04"), 
                                 rs.getString("data05"), 
                                 rs.getInt   ("idd"), 
                                 rs.getInt   ("idq"), 
                                 rs.getInt   ("type"));
	
	}
	
}
