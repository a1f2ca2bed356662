/*
 * Stores and reads the actions attached to questions in one SQLite table, using the statement
 * helpers inherited from ADAOMdc. A row is identified by three integers, ida, idd and idq, and
 * single-row select, update and delete all filter on all three. Insert and INSERT OR REPLACE list
 * the table's own columns and bind 19 values by position, so the binding order must match that
 * column list. getRecordKeyFromObject turns the same three integers into a text key, and
 * getRecordFromResultSet builds a QuestionAction from the columns of one row.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.QuestionAction;

import java.util.List;

class DAOQuestionsActions extends ADAOMdc  {	

    /**
     * Hands the base class the SQLite database from AppDb and the questions-actions table
     * descriptor.
     */
    DAOQuestionsActions(AppDb db) {
		super(db.getSqliteDb(), AppDb.TABLE_QUESTIONSACTIONS);
	}	
     
	
    /**
     * SELECT questions_actions by table key
    */
    public QuestionAction getRecord(int ida,int idd,int idq) throws Exception {
             
        // All three key columns are bound, so the result is the one action for that ida, idd and
        // idq; the helper's result is cast to QuestionAction.
        DAOStatement stm = DAOStatement.prepareStatement("SELECT " + AppDb.TABLE_QUESTIONSACTIONS.getColumns() + " FROM  " + AppDb.TABLE_QUESTIONSACTIONS.getName() + " WHERE ida= ? AND idd= ? AND idq= ? ");

        stm.setInt(1, ida);
		stm.setInt(2, idd);
		stm.setInt(3, idq);

        return (QuestionAction) this.executeOneQuerySQL(stm);

    }
    
    /**
     * SELECT questions_actions
    */
    public  List getRecord() throws Exception {
    	
    	// Reads every row with no filter or sort order.
    	String sql = "SELECT " + AppDb.TABLE_QUESTIONSACTIONS.getColumns() + " FROM  " + AppDb.TABLE_QUESTIONSACTIONS.getName();
		DAOStatement stm = DAOStatement.prepareStatement(sql);
		
		return this.executeQuerySQL(stm);
    	
	}
    
    /**
     * INSERT questions_actions
    */
    public int insertRecord(Object pDbObj, boolean sync) throws Exception {
    
        // A non-QuestionAction argument throws ClassCastException; a null one passes the cast and
        // fails at the first getter.
        QuestionAction tmp = (QuestionAction)pDbObj;

        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ").append(AppDb.TABLE_QUESTIONSACTIONS.getName()).append(" ( ").append(AppDb.TABLE_QUESTIONSACTIONS.getColumns()).append(" )  ");
        // 19 placeholders matched by position to the names from getColumns(); changing that list
        // means changing this count and every index below.
        sql.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
        	
        DAOStatement stm =DAOStatement.prepareStatement(sql.toString());
        
        // custom10 sits at position 5 right after custom1, ahead of custom2; the order of the
        // indexes must follow the column list, not the numbering of the custom fields.
        stm.setString(1, tmp.getAction());
        stm.setString(2, tmp.getActionp1());
        stm.setString(3, tmp.getActionp2());
        stm.setString(4, tmp.getCustom1());
        stm.setString(5, tmp.getCustom10());
        stm.setString(6, tmp.getCustom2());
        stm.setString(7, tmp.getCustom3());
        stm.setString(8, tmp.getCustom4());
        stm.setString(9, tmp.getCustom5());
        stm.setString(10, tmp.getCustom6());
        stm.setString(11, tmp.getCustom7());
        stm.setString(12, tmp.getCustom8());
        stm.setString(13, tmp.getCustom9());
        stm.setString(14, tmp.getDescrizione());
        stm.setString(15, tmp.getImg());
        stm.setInt   (16, tmp.getIda());
        stm.setInt   (17, tmp.getIdd());
        stm.setInt   (18, tmp.getIdq());
        // The sync flag is stored as 1 or 0 in the last column of the list.
        stm.setInt   (19, sync?1:0);

        int result = executeUpdateSQL(stm);
        
        return result;
    
    }


    @Override
    public int massiveInsertOrReplaceRecord(Object pDbObj,boolean sync) throws Exception {
    	
    	QuestionAction tmp = (QuestionAction)pDbObj;
    	
		// Reuses the statement kept by the base class; the indexes are the same as in insertRecord
		// because the massive statement has the same column list and 19 placeholders.
		DAOStatement stm = getMassiveInsertOrReplaceStatement();
    
        stm.setString(1, tmp.getAction());
        stm.setString(2, tmp.getActionp1());
        stm.setString(3, tmp.getActionp2());
        stm.setString(4, tmp.getCustom1());
        stm.setString(5, tmp.getCustom10());
        stm.setString(6, tmp.getCustom2());
        stm.setString(7, tmp.getCustom3());
        stm.setString(8, tmp.getCustom4());
        stm.setString(9, tmp.getCustom5());
        stm.setString(10, tmp.getCustom6());
        stm.setString(11, tmp.getCustom7());
        stm.setString(12, tmp.getCustom8());
        stm.setString(13, tmp.getCustom9());
        stm.setString(14, tmp.getDescrizione());
        stm.setString(15, tmp.getImg());
        stm.setInt   (16, tmp.getIda());
        stm.setInt   (17, tmp.getIdd());
        stm.setInt   (18, tmp.getIdq());
        stm.setInt   (19, sync?1:0);

    	 
        // Takes no argument, so it relies on the statement bound above.
        int result = executeMassiveInsertOrReplaceSQL();
        
       return result;
      
    }
    
    /**
     * UPDATE questions_actions
    */
    @Override
    public int updateRecord(Object pDbObj,boolean sync) throws Exception {
    
        QuestionAction tmp = (QuestionAction)pDbObj;
        
        StringBuilder sql = new StringBuilder();
        // Names each column, so this statement does not depend on getColumns() order; the three
        // key columns appear only in WHERE, so an action's key cannot be changed through update.
        sql.append("UPDATE ").append(AppDb.TABLE_QUESTIONSACTIONS.getName()).append(" SET ");
        sql.append(" action = ? ");
        sql.append(" ,actionp1 = ? ");
        sql.append(" ,actionp2 = ? ");
        sql.append(" ,custom1 = ? ");
        sql.append(" ,custom10 = ? ");
        sql.append(" ,custom2 = ? ");
        sql.append(" ,custom3 = ? ");
        sql.append(" ,custom4 = ? ");
        sql.append(" ,custom5 = ? ");
        sql.append(" ,custom6 = ? ");
        sql.append(" ,custom7 = ? ");
        sql.append(" ,custom8 = ? ");
        sql.append(" ,custom9 = ? ");
        sql.append(" ,descrizione = ? ");
        sql.append(" ,img = ? ");
        sql.append(" ,modified = ? ");
        sql.append(" WHERE ");
        sql.append(" ida = ? ");
        sql.append(" AND idd = ? ");
        sql.append(" AND idq = ? ");

        DAOStatement stm =  DAOStatement.prepareStatement(sql.toString());
       
        // Indexes follow the SQL text: 1 to 15 are the SET values, 16 is modified and 17 to 19 are
        // ida, idd and idq. For example, an action with ida 4, idd 7 and idq 2 changes only that
        // one row.
        stm.setString(1, tmp.getAction());
        stm.setString(2, tmp.getActionp1());
        stm.setString(3, tmp.getActionp2());
        stm.setString(4, tmp.getCustom1());
        stm.setString(5, tmp.getCustom10());
        stm.setString(6, tmp.getCustom2());
        stm.setString(7, tmp.getCustom3());
        stm.setString(8, tmp.getCustom4());
        stm.setString(9, tmp.getCustom5());
        stm.setString(10, tmp.getCustom6());
        stm.setString(11, tmp.getCustom7());
        stm.setString(12, tmp.getCustom8());
        stm.setString(13, tmp.getCustom9());
        stm.setString(14, tmp.getDescrizione());
        stm.setString(15, tmp.getImg());
        // modified receives 1 when sync is true, otherwise 0.
        stm.setInt   (16, sync?1:0);
        stm.setInt   (17, tmp.getIda());
        stm.setInt   (18, tmp.getIdd());
        stm.setInt   (19, tmp.getIdq());

        int result = executeUpdateSQL(stm);
        
        return result;
        
    }
    
    /**
     * DELETE questions_actions
    */
    public int deleteRecord(Object pDbObj) throws Exception {
    
        QuestionAction tmp = (QuestionAction)pDbObj;
    
        // Only the three key fields of the passed action are used; its other fields are ignored.
        String sql = "DELETE FROM " + AppDb.TABLE_QUESTIONSACTIONS.getName() + " WHERE ida= ? AND idd= ? AND idq= ? ";

        DAOStatement stm = DAOStatement.prepareStatement(sql);
        
        stm.setInt(1, tmp.getIda());
        stm.setInt(2, tmp.getIdd());
        stm.setInt(3, tmp.getIdq());
        
        int result = executeUpdateSQL(stm);

        return result;
        
    }
 

	@Override
	protected StringBuilder getSqlStatementForMassiveInsertOrReplace() {

        StringBuilder stm = new StringBuilder();
          
        stm.setLength(0);
        // INSERT OR REPLACE makes SQLite drop any row that would break a unique or primary key
        // constraint before inserting, so a repeated key overwrites instead of failing.
        stm.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_QUESTIONSACTIONS.getName()).append(" (  ").append(AppDb.TABLE_QUESTIONSACTIONS.getColumns()).append(" ) ");
        stm.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");

        return stm;
		
	}

	
	/**
     * Select questions-actions of a question, ordered by ida
    */
    public List getQuestionsActionsOfQuestion(int question_number, int questionnaire_code) throws Exception {
    
        // Returns all actions of one question sorted ascending by ida.
        String sql = "SELECT " + AppDb.TABLE_QUESTIONSACTIONS.getColumns() + " FROM  " + AppDb.TABLE_QUESTIONSACTIONS.getName() + " WHERE idq= ? AND idd=?  ORDER BY ida ";
        DAOStatement stm = DAOStatement.prepareStatement(sql);

        // question_number fills the idq placeholder and questionnaire_code the idd one; passing
        // them the other way round would match rows of a different question.
        stm.setInt(1, question_number);
        stm.setInt(2, questionnaire_code);

        return this.executeQuerySQL(stm);
    }
    
    /**
     * Builds the key as ida, idd and idq turned into text and joined with '|'. For example,
     * ida 4, idd 7 and idq 2 give "4|7|2".
     */
    protected Object getRecordKeyFromObject(Object model) {
  
    	QuestionAction tmp = (QuestionAction)model;
    	
    	return (String.valueOf(tmp.getIda())+"|"+String.valueOf(tmp.getIdd())+"|"+String.valueOf(tmp.getIdq()));
  
    }
    
    @Override
	protected Object getRecordFromResultSet(DAOResultset rs) throws Exception {
		
		// Arguments follow QuestionAction's constructor order, which matches the insert binding
		// order without the sync flag.
		return new QuestionAction(rs.getString("action"), 
                                    rs.getString("actionp1"), 
                                    rs.getString("actionp2"), 
                                    rs.getString("custom1"), 
                                    rs.getString("custom10"), 
                                    rs.getString("custom2"), 
                                    rs.getString("custom3"), 
                                    rs.getString("custom4"), 
                                    rs.getString("custom5"), 
                                    rs.getString("custom6"), 
                                    rs.getString("custom7"), 
                                    rs.getString("custom8"), 
                                    rs.getString("custom9"), 
                                    rs.getString("descrizione"), 
                                    rs.getString("img"), 
                                    rs.getInt("ida"), 
                                    rs.getInt("idd"), 
                                    rs.getInt("idq"));
	
	}
	
}
