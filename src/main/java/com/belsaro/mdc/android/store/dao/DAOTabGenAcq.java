/*
 * Maps TabGenAcq objects to the TABGENACQ table, where a row is identified by the pair idacq and
 * idgracq and carries ten custom strings, a description and four ints. Insert and the massive path
 * bind values in the order custom1, custom10, custom2 to custom9, descrizione, then the ints.
 * updateRecord's SET list and the constructor call in getRecordFromResultSet keep that same order.
 * Reads return one row by its pair, all rows, or the rows of one idgracq sorted by acqorder.
 * Writes run through inherited execute helpers with forceInsertIntoSyncTabs bound as 1 or 0.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.TabGenAcq;

import java.util.List;

/**
 * Package-private class with a package-private constructor, so it is reached only from within this
 * package.
 */
class DAOTabGenAcq extends ADAOMdc {

	
	/**
	 * Takes the SQLite handle and AppDb.TABLE_TABGENACQ, whose name and column list every query
	 * below reuses.
	 */
	DAOTabGenAcq(AppDb appDb) {	
		super(appDb.getSqliteDb(), AppDb.TABLE_TABGENACQ);
	}

	
	/**
	 * Binds idacq at 1 and idgracq at 2 to match the WHERE order; the pair selects at most the row
	 * both ids name.
	 */
	protected TabGenAcq getRecord(int idAcq, int idgrAcq) throws Exception {
        StringBuilder query = new StringBuilder()
        		.append("SELECT ").append(AppDb.TABLE_TABGENACQ.getColumns()).append(" FROM  ").append(AppDb.TABLE_TABGENACQ.getName())
        		.append(" WHERE idacq= ? AND idgracq= ? ");
        DAOStatement stmt = DAOStatement.prepareStatement(query.toString());      
		stmt.setInt(1, idAcq);
		stmt.setInt(2, idgrAcq);
        // The cast relies on executeOneQuerySQL returning what getRecordFromResultSet builds, a
        // TabGenAcq.
        Object record = executeOneQuerySQL(stmt);
        return (TabGenAcq)record;
	}
        

	/**
	 * Returns every row with no ORDER BY; getAvailableTabGenAcq is the filtered, ordered variant.
	 */
	@Override
	protected List getRecord() throws Exception {
        StringBuilder query = new StringBuilder()
        		.append("SELECT ").append(AppDb.TABLE_TABGENACQ.getColumns()).append(" FROM  ").append(AppDb.TABLE_TABGENACQ.getName());
        DAOStatement stmt = DAOStatement.prepareStatement(query.toString());      
        List<TabGenAcq> searchResponse = executeQuerySQL(stmt);
        return searchResponse;
	}

    
    @Override
	public int insertRecord(Object recordToInsert, boolean forceInsertIntoSyncTabs) throws Exception {
    	// Seventeen placeholders: eleven strings, five ints and the flag; the SQL names no columns
    	// itself, so the bindings must follow getColumns(), with custom10 second, right after
    	// custom1, as in updateRecord's SET list.
    	TabGenAcq recordToInsertInDb = (TabGenAcq)recordToInsert;
    	StringBuilder query = new StringBuilder()
    	    .append("INSERT INTO ").append(AppDb.TABLE_TABGENACQ.getName()).append(" ( ")
    	    .append(AppDb.TABLE_TABGENACQ.getColumns()).append(" ) ")
    	    .append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
    	DAOStatement stmt = DAOStatement.prepareStatement(query.toString());
    	stmt.setString(1, recordToInsertInDb.getCustom1());	
    	stmt.setString(2, recordToInsertInDb.getCustom10());	
    	stmt.setString(3, recordToInsertInDb.getCustom2());	
    	stmt.setString(4, recordToInsertInDb.getCustom3());	
    	stmt.setString(5, recordToInsertInDb.getCustom4());	
    	stmt.setString(6, recordToInsertInDb.getCustom5());	
    	stmt.setString(7, recordToInsertInDb.getCustom6());	
    	stmt.setString(8, recordToInsertInDb.getCustom7());	
    	stmt.setString(9, recordToInsertInDb.getCustom8());	
    	stmt.setString(10, recordToInsertInDb.getCustom9());	
    	stmt.setString(11, recordToInsertInDb.getDescrizione());	
    	stmt.setInt(12, recordToInsertInDb.getAcqorder());	
    	stmt.setInt(13, recordToInsertInDb.getIdacq());	
    	stmt.setInt(14, recordToInsertInDb.getIdgracq());	
    	stmt.setInt(15, recordToInsertInDb.getReadonly());	
    	stmt.setInt(16, recordToInsertInDb.getTipo());	
    	// 1 for true and 0 for false; updateRecord writes the same value to modified.
    	stmt.setInt(17, forceInsertIntoSyncTabs?1:0);
    	return executeUpdateSQL(stmt);

	}
	
    
    @Override
	public int massiveInsertOrReplaceRecord(Object recordToMassiveInsert, boolean forceInsertIntoSyncTabs) throws Exception {
		// Same seventeen bindings as insertRecord in the same order, written into the statement
		// from getMassiveInsertOrReplaceStatement, which executeMassiveInsertOrReplaceSQL then
		// runs without taking any argument.
		TabGenAcq tabGenAcqToInsert = (TabGenAcq)recordToMassiveInsert;
    	DAOStatement stmt = getMassiveInsertOrReplaceStatement();
    	stmt.setString(1, tabGenAcqToInsert.getCustom1());	
    	stmt.setString(2, tabGenAcqToInsert.getCustom10());	
    	stmt.setString(3, tabGenAcqToInsert.getCustom2());	
    	stmt.setString(4, tabGenAcqToInsert.getCustom3());	
    	stmt.setString(5, tabGenAcqToInsert.getCustom4());	
    	stmt.setString(6, tabGenAcqToInsert.getCustom5());	
    	stmt.setString(7, tabGenAcqToInsert.getCustom6());	
    	stmt.setString(8, tabGenAcqToInsert.getCustom7());	
    	stmt.setString(9, tabGenAcqToInsert.getCustom8());	
    	stmt.setString(10, tabGenAcqToInsert.getCustom9());	
    	stmt.setString(11, tabGenAcqToInsert.getDescrizione());	
    	stmt.setInt(12, tabGenAcqToInsert.getAcqorder());	
    	stmt.setInt(13, tabGenAcqToInsert.getIdacq());	
    	stmt.setInt(14, tabGenAcqToInsert.getIdgracq());	
    	stmt.setInt(15, tabGenAcqToInsert.getReadonly());	
    	stmt.setInt(16, tabGenAcqToInsert.getTipo());	
    	stmt.setInt(17, forceInsertIntoSyncTabs?1:0);
    
    	return executeMassiveInsertOrReplaceSQL();
	}
    
        
	@Override
	public int updateRecord(Object recordToUpdate, boolean forceInsertIntoSyncTabs) throws Exception {
		// Fourteen SET values plus modified, then idacq and idgracq at 16 and 17 for the WHERE;
		// unlike insert, the pair is left out of the SET list, so an update never moves a row to
		// another pair.
		TabGenAcq recordToUpdateInDb = (TabGenAcq)recordToUpdate;
    	StringBuilder query = new StringBuilder()
    	    .append("UPDATE ").append(AppDb.TABLE_TABGENACQ.getName()).append(" SET  custom1 = ? ,custom10 = ? ,custom2 = ? ,custom3 = ? ,custom4 = ? ,custom5 = ? ,custom6 = ? ,custom7 = ? ,custom8 = ? ,custom9 = ? ,descrizione = ? ,acqorder = ? ,readonly = ? ,tipo = ? ,modified = ?  WHERE  idacq = ?  AND idgracq = ? ");
    	DAOStatement stmt = DAOStatement.prepareStatement(query.toString());
    	stmt.setString(1, recordToUpdateInDb.getCustom1());	
    	stmt.setString(2, recordToUpdateInDb.getCustom10());	
    	stmt.setString(3, recordToUpdateInDb.getCustom2());	
    	stmt.setString(4, recordToUpdateInDb.getCustom3());	
    	stmt.setString(5, recordToUpdateInDb.getCustom4());	
    	stmt.setString(6, recordToUpdateInDb.getCustom5());	
    	stmt.setString(7, recordToUpdateInDb.getCustom6());	
    	stmt.setString(8, recordToUpdateInDb.getCustom7());	
    	stmt.setString(9, recordToUpdateInDb.getCustom8());	
    	stmt.setString(10, recordToUpdateInDb.getCustom9());	
    	stmt.setString(11, recordToUpdateInDb.getDescrizione());		
    	stmt.setInt(12, recordToUpdateInDb.getAcqorder());	
    	stmt.setInt(13, recordToUpdateInDb.getReadonly());	
    	stmt.setInt(14, recordToUpdateInDb.getTipo());	
		// Position 15 is modified, between tipo and the two key values.
		stmt.setInt(15, forceInsertIntoSyncTabs?1:0);
    	stmt.setInt(16, recordToUpdateInDb.getIdacq());	
    	stmt.setInt(17, recordToUpdateInDb.getIdgracq());	
    	return executeUpdateSQL(stmt);
	}

	
	@Override
	public int deleteRecord(Object recordToDelete) throws Exception {
		// Deletes one row; only getIdacq and getIdgracq of the passed object are read.
		TabGenAcq recordToDeleteInDb = (TabGenAcq)recordToDelete;
    	StringBuilder query = new StringBuilder()
        	.append("DELETE FROM ").append(AppDb.TABLE_TABGENACQ.getName()).append(" WHERE idacq= ? AND idgracq= ? ");
    	DAOStatement stmt = DAOStatement.prepareStatement(query.toString());      
    	stmt.setInt(1, recordToDeleteInDb.getIdacq());
    	stmt.setInt(2, recordToDeleteInDb.getIdgracq());
    	return executeUpdateSQL(stmt);
	}
	
	
	@Override
	protected StringBuilder getSqlStatementForMassiveInsertOrReplace() {
    	// INSERT OR REPLACE makes SQLite replace a row that clashes on a unique constraint instead
    	// of failing; the seventeen placeholders must match getColumns() and the seventeen
    	// bindings of massiveInsertOrReplaceRecord.
    	StringBuilder sql = new StringBuilder();
    	sql.setLength(0);
    	sql
	    	.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_TABGENACQ.getName()).append(" (  ")
	    	.append(AppDb.TABLE_TABGENACQ.getColumns()).append(" ) ")
	    	.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
    	return sql;

	}
	
	
	/**
	 * Joins idacq and idgracq with '|', so 1,23 yields "1|23".
	 */
	protected Object getRecordKeyFromObject(Object recordToProcess){
		// Uses the same two ids as every WHERE clause in this class, so equal keys mean the same
		// row.
		TabGenAcq obj = (TabGenAcq)recordToProcess;
		return new StringBuilder()
			.append(obj.getIdacq()) .append("|").append(obj.getIdgracq()) 
			.toString();
	} 
	
	
	@Override
	protected  Object getRecordFromResultSet(DAOResultset rs) throws Exception { 
		// Reads by column name, so column position doesn't matter; the constructor order mirrors
		// the binding order, with idacq and idgracq between acqorder and readonly, and modified is
		// not read.
		return new TabGenAcq(
		rs.getString("custom1") ,	 
		rs.getString("custom10") ,	 
		rs.getString("custom2") ,	 
		rs.getString("custom3") ,	 
		rs.getString("custom4") ,	 
		rs.getString("custom5") ,	 
		rs.getString("custom6") ,	 
		rs.getString("custom7") ,	 
		rs.getString("custom8") ,	 
		rs.getString("custom9") ,	 
		rs.getString("descrizione") ,	 
		rs.getInt("acqorder") ,	 
		rs.getInt("idacq") ,	 
		rs.getInt("idgracq") ,	 
		rs.getInt("readonly") ,	 
		rs.getInt("tipo") ) 	
		 ; 
	} 		
	
	
	/**
	 * Returns the rows of one group in ascending acqorder, since ORDER BY defaults to ascending;
	 * rows with equal acqorder come back in no fixed order.
	 */
	protected List<TabGenAcq> getAvailableTabGenAcq(int idgracq) throws Exception { 
        StringBuilder query = new StringBuilder()
        		.append("SELECT ").append(AppDb.TABLE_TABGENACQ.getColumns()).append(" FROM  ").append(AppDb.TABLE_TABGENACQ.getName()).append(" WHERE idgracq= ? ORDER BY acqorder");
        DAOStatement stmt = DAOStatement.prepareStatement(query.toString());      
		stmt.setInt(1, idgracq);
        List<TabGenAcq> searchResponse = executeQuerySQL(stmt);
        return searchResponse;
	}
}
