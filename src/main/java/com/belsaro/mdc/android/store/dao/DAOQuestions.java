/*
 * Stores and reads question rows in one SQLite table through the statement helpers inherited from
 * ADAOMdc. Each write method casts its Object argument to Question, binds the fields by position
 * into a prepared statement and returns what the inherited update or massive-insert helper
 * reports. The row key is the pair idd and idq: single-row select, update and delete all filter on
 * both. Insert and INSERT OR REPLACE use the table's own column list with 24 placeholders, so
 * their binding order must match the order of that list.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.Question;

import java.util.List;

class DAOQuestions extends ADAOMdc {

	/**
	 * Hands the base class the SQLite database taken from AppDb together with the questions table
	 * descriptor.
	 */
	DAOQuestions(AppDb db) {
		super(db.getSqliteDb(), AppDb.TABLE_QUESTIONS);
	}
	
	/**
	 * SELECT questions by table key
	*/
	protected Question getRecord(int idd,int idq) throws Exception {
		 
		// Filters on both key columns, so at most the row for one idd and idq pair is expected;
		// the helper's result is cast to Question, so it must be an object built for this table.
		DAOStatement stm = DAOStatement.prepareStatement("SELECT " + AppDb.TABLE_QUESTIONS.getColumns() + " FROM  " + AppDb.TABLE_QUESTIONS.getName() + " WHERE idd= ? AND idq= ? ");

		stm.setInt(1, idd);
		stm.setInt(2, idq);

		return (Question) this.executeOneQuerySQL(stm);

	}
	
	/**
	 * SELECT questions
	*/
	protected  List getRecord() throws Exception {
		
		// No WHERE or ORDER BY, so every row is returned in whatever order SQLite yields them.
		String sql = "SELECT " + AppDb.TABLE_QUESTIONS.getColumns() + " FROM  " + AppDb.TABLE_QUESTIONS.getName();
		DAOStatement stm = DAOStatement.prepareStatement(sql);
		
		return this.executeQuerySQL(stm);
		
	}
	
		
	/**
	 * INSERT questions
	*/
	public int insertRecord(Object pDbObj, boolean sync) throws Exception {
	
		// A non-Question argument fails here with ClassCastException; a null one passes the cast
		// and then fails at the first getter call.
		Question tmp = (Question)pDbObj;
		
		StringBuilder sqlStm = new StringBuilder();
		sqlStm.append("INSERT INTO ").append(AppDb.TABLE_QUESTIONS.getName()).append(" ( ").append(AppDb.TABLE_QUESTIONS.getColumns()).append(" )  ");
		// 24 placeholders, one per value bound below, matched by position against the names from
		// getColumns(); adding, removing or reordering a column there means changing this count
		// and the indexes below.
		sqlStm.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
		
		DAOStatement stm =  DAOStatement.prepareStatement(sqlStm.toString());
	    
		// Positions 1 to 17 carry the text fields and 18 to 23 the integer ones, in the order the
		// column list is expected to have.
		stm.setString(1, tmp.getAzione());
		stm.setString(2, tmp.getAzioneelse());
		stm.setString(3, tmp.getAzioneelsep1());
		stm.setString(4, tmp.getAzioneelsep2());
		stm.setString(5, tmp.getAzionep1());
		stm.setString(6, tmp.getAzionep2());
		stm.setString(7, tmp.getCondizione());
		stm.setString(8, tmp.getCondizionep1());
		stm.setString(9, tmp.getCondizionep2());
		stm.setString(10, tmp.getCondizioneval());
		stm.setString(11, tmp.getDesc());
		stm.setString(12, tmp.getValdef());
		stm.setString(13, tmp.getCustom1());
		stm.setString(14, tmp.getCustom2());
		stm.setString(15, tmp.getCustom3());
		stm.setString(16, tmp.getCustom4());
		stm.setString(17, tmp.getCustom5());
		stm.setInt   (18, tmp.getIdd());
		stm.setInt   (19, tmp.getIdq());
		stm.setInt   (20, tmp.getIdri());
		stm.setInt   (21, tmp.getQorder());
		stm.setInt   (22, tmp.getRequired());
		stm.setInt   (23, tmp.getTipo());
		// The sync flag goes in as an integer, 1 for true and 0 for false, into the last column of
		// the list.
		stm.setInt   (24, sync?1:0);
		
		int result = executeUpdateSQL(stm);
		
		return result;
	
	}

	/**
	 * UPDATE questions
	*/
	public int updateRecord(Object pDbObj,boolean sync) throws Exception {
	
		Question tmp = (Question)pDbObj;
		
		
		StringBuilder sqlStm = new StringBuilder();
        // Unlike insert, each column is named, so this statement does not depend on getColumns()
        // order; idd and idq are kept out of SET and used only to find the row.
        sqlStm.append("UPDATE ").append(AppDb.TABLE_QUESTIONS.getName()).append(" SET ");
        sqlStm.append(" azione = ? ");
        sqlStm.append(" ,azioneelse = ? ");
        sqlStm.append(" ,azioneelsep1 = ? ");
        sqlStm.append(" ,azioneelsep2 = ? ");
        sqlStm.append(" ,azionep1 = ? ");
        sqlStm.append(" ,azionep2 = ? ");
        sqlStm.append(" ,condizione = ? ");
        sqlStm.append(" ,condizionep1 = ? ");
        sqlStm.append(" ,condizionep2 = ? ");
        sqlStm.append(" ,condizioneval = ? ");
        sqlStm.append(" ,descrizione = ? ");
        sqlStm.append(" ,valdef = ? ");
        sqlStm.append(" ,custom1 = ? ");
        sqlStm.append(" ,custom2 = ? ");
        sqlStm.append(" ,custom3 = ? ");
        sqlStm.append(" ,custom4 = ? ");
        sqlStm.append(" ,custom5 = ? ");
        sqlStm.append(" ,idri = ? ");
        sqlStm.append(" ,qorder = ? ");
        sqlStm.append(" ,required = ? ");
        sqlStm.append(" ,tipo = ? ");
        sqlStm.append(" ,modified = ? ");
        sqlStm.append(" WHERE ");
        sqlStm.append(" idd = ? ");
        sqlStm.append(" AND idq = ? ");

        DAOStatement stm =  DAOStatement.prepareStatement(sqlStm.toString());
       
		// Indexes follow the SQL text: 1 to 21 match the SET assignments in order, 22 is modified,
		// 23 and 24 are the key. For example, a question with idd 5 and idq 9 changes only the row
		// where idd is 5 and idq is 9.
		stm.setString(1, tmp.getAzione());
		stm.setString(2, tmp.getAzioneelse());
		stm.setString(3, tmp.getAzioneelsep1());
		stm.setString(4, tmp.getAzioneelsep2());
		stm.setString(5, tmp.getAzionep1());
		stm.setString(6, tmp.getAzionep2());
		stm.setString(7, tmp.getCondizione());
		stm.setString(8, tmp.getCondizionep1());
		stm.setString(9, tmp.getCondizionep2());
		stm.setString(10, tmp.getCondizioneval());
		stm.setString(11, tmp.getDesc());
		stm.setString(12, tmp.getValdef());
		stm.setString(13, tmp.getCustom1());
		stm.setString(14, tmp.getCustom2());
		stm.setString(15, tmp.getCustom3());
		stm.setString(16, tmp.getCustom4());
		stm.setString(17, tmp.getCustom5());
		stm.setInt   (18, tmp.getIdri()); 
		stm.setInt   (19, tmp.getQorder()); 
		stm.setInt   (20, tmp.getRequired()); 
		stm.setInt   (21, tmp.getTipo()); 
		// modified receives 1 when sync is true, otherwise 0.
		stm.setInt   (22, sync?1:0);
		stm.setInt   (23, tmp.getIdd()); 
		stm.setInt   (24, tmp.getIdq());
		
		
		int result = executeUpdateSQL(stm);
		
		return result;
		
	}
	
	/**
	 * DELETE questions
	*/
	public int deleteRecord(Object pDbObj) throws Exception {
	
		Question tmp = (Question)pDbObj;
	
		// Only the key of the passed question is read; all other fields of the object are ignored.
		String sql = "DELETE FROM " + AppDb.TABLE_QUESTIONS.getName() + " WHERE idd= ? AND idq= ? ";

		DAOStatement stm = DAOStatement.prepareStatement(sql);
		
		stm.setInt(1, tmp.getIdd());
		stm.setInt(2, tmp.getIdq());
		
		int result = executeUpdateSQL(stm);

		return result;
		
	}
	
	@Override
	public int massiveInsertOrReplaceRecord(Object pDbObj,boolean sync) throws Exception {
		
		Question tmp = (Question)pDbObj;
		
		// Binds onto the statement obtained from the base class instead of preparing a new one;
		// the indexes mirror insertRecord because getSqlStatementForMassiveInsertOrReplace uses
		// the same column list and placeholder count.
		DAOStatement stm = getMassiveInsertOrReplaceStatement();
		
		stm.setString(1, tmp.getAzione());
		stm.setString(2, tmp.getAzioneelse());
		stm.setString(3, tmp.getAzioneelsep1());
		stm.setString(4, tmp.getAzioneelsep2());
		stm.setString(5, tmp.getAzionep1());
		stm.setString(6, tmp.getAzionep2());
		stm.setString(7, tmp.getCondizione());
		stm.setString(8, tmp.getCondizionep1());
		stm.setString(9, tmp.getCondizionep2());
		stm.setString(10, tmp.getCondizioneval());
		stm.setString(11, tmp.getDesc());
		stm.setString(12, tmp.getValdef());
		stm.setString(13, tmp.getCustom1());
		stm.setString(14, tmp.getCustom2());
		stm.setString(15, tmp.getCustom3());
		stm.setString(16, tmp.getCustom4());
		stm.setString(17, tmp.getCustom5());
		stm.setInt   (18, tmp.getIdd());
		stm.setInt   (19, tmp.getIdq());
		stm.setInt   (20, tmp.getIdri());
		stm.setInt   (21, tmp.getQorder());
		stm.setInt   (22, tmp.getRequired());
		stm.setInt   (23, tmp.getTipo());
		stm.setInt   (24, sync?1:0);
	
		
		// Called with no argument, so it relies on the statement bound just above.
		int result = executeMassiveInsertOrReplaceSQL();
		
		return result;
	
	}
		
	/**
	 * SELECT questions of a questionnaire, ordered by qorder
	*/
	protected List<Question> getQuestionsOfQuestionnaire(int idq) throws Exception {
		 
		// Filters on idq alone, so rows with that idq and any idd are returned, sorted ascending
		// by qorder.
		DAOStatement stm = DAOStatement.prepareStatement("SELECT " + AppDb.TABLE_QUESTIONS.getColumns() + " FROM  " + AppDb.TABLE_QUESTIONS.getName() + " WHERE idq= ?  ORDER BY qorder ");
		
		stm.setInt(1, idq);
		
		return this.executeQuerySQL(stm);

	}
	
	@Override
	protected Object getRecordFromResultSet(DAOResultset rs) throws Exception {
		
		// Arguments follow the order of Question's constructor, which starts with idq then idd and
		// differs from the insert binding order; the descrizione column, written from getDesc()
		// elsewhere in this class, is passed third.
		return new Question(rs.getInt   ("idq"), 
                              rs.getInt   ("idd"), 
                              rs.getString("descrizione"), 
                              rs.getInt   ("tipo"), 
                              rs.getInt   ("idri"), 
                              rs.getInt   ("qorder"), 
                              rs.getString("valdef"), 
                              rs.getInt   ("required"), 
                              rs.getString("condizioneval"), 
                              rs.getString("condizione"), 
                              rs.getString("condizioneP1"), 
                              rs.getString("condizioneP2"), 
                              rs.getString("azione"), 
                              rs.getString("azioneelse"), 
                              rs.getString("azioneP1"), 
                              rs.getString("azioneP2"), 
                              rs.getString("azioneelseP1"), 
                              rs.getString("azioneelseP2"), 
                              rs.getString("custom1"), 
                              rs.getString("custom2"), 
                              rs.getString("custom3"), 
                              rs.getString("custom4"), 
                              rs.getString("custom5"));
	
	}
	
	/**
     * Return the sql instruction for MASSIVE INSERT
     */
    protected StringBuilder getSqlStatementForMassiveInsertOrReplace() { 
            
            // Builds the text anew on every call. INSERT OR REPLACE makes SQLite delete any
            // existing row that would break a unique or primary key constraint and insert the new
            // one, so a repeated key overwrites instead of failing.
            StringBuilder stm = new StringBuilder();
          
            stm.setLength(0);
            stm.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_QUESTIONS.getName()).append(" ( ").append(AppDb.TABLE_QUESTIONS.getColumns()).append(" ) ");
            stm.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
            
            return stm;
            
    }
	
}
