/*
 * Maps MdcScript objects to rows of the scripts table, where each row is identified by four ints:
 * idd, idq, idref and type. Every method builds its SQL from AppDb.TABLE_SCRIPTS, binds values to
 * a DAOStatement in placeholder order and passes it to an inherited execute helper. Reads come
 * back through getRecordFromResultSet, which turns each result row into an MdcScript. updateRecord
 * writes forceInsertIntoSyncTabs as 1 or 0 to the modified column, and both insert paths bind that
 * same value eleventh.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.MdcScript;

import java.util.List;

/**
 * Package-private, like its constructor, so only classes in this package can create or use it
 * directly.
 */
class DAOScripts extends ADAOMdc {

	
	/**
	 * Takes the SQLite handle and the scripts table descriptor from AppDb; every query below reads
	 * its table name and column list from that same AppDb.TABLE_SCRIPTS.
	 */
	DAOScripts(AppDb appDb) {	
		super(appDb.getSqliteDb(), AppDb.TABLE_SCRIPTS);
	}

	
	/**
	 * Looks up one row by the full four-part key; the four setInt calls must follow the idd, idq,
	 * idref, type order of the WHERE clause.
	 */
	public MdcScript getRecord(int idd, int idq, int idref, int type) throws Exception {
        StringBuilder query = new StringBuilder()
        		.append("SELECT ").append(AppDb.TABLE_SCRIPTS.getColumns()).append(" FROM  ").append(AppDb.TABLE_SCRIPTS.getName())
        		.append(" WHERE idd= ? AND idq= ? AND idref= ? AND type= ? ");
        DAOStatement stmt = DAOStatement.prepareStatement(query.toString());      
        stmt.setInt(1, idd);
		stmt.setInt(2, idq);
		stmt.setInt(3, idref);
		stmt.setInt(4, type);
        // The helper returns Object, and the cast to MdcScript relies on it being what
        // getRecordFromResultSet builds.
        Object record = executeOneQuerySQL(stmt);
        return (MdcScript)record;
	}
	
	/**
	 * Returns every row with no filter and no ORDER BY, so row order is whatever SQLite yields.
	 */
	@Override
	public List getRecord() throws Exception {
        StringBuilder query = new StringBuilder()
        		.append("SELECT ").append(AppDb.TABLE_SCRIPTS.getColumns()).append(" FROM  ").append(AppDb.TABLE_SCRIPTS.getName());
        DAOStatement stmt = DAOStatement.prepareStatement(query.toString());      
        List<MdcScript> searchResponse = executeQuerySQL(stmt);
        return searchResponse;
	}
	

	@Override
	public int insertRecord(Object recordToInsert, boolean forceInsertIntoSyncTabs) throws Exception {
		// Plain INSERT whose SQL names the columns only through getColumns(), so the eleven
		// bindings below must follow that column order: six strings first, then the four ids, then
		// the flag.
		MdcScript recordToInsertInDb = (MdcScript)recordToInsert;
    	StringBuilder query = new StringBuilder()
    	    .append("INSERT INTO ").append(AppDb.TABLE_SCRIPTS.getName()).append(" ( ")
    	    .append(AppDb.TABLE_SCRIPTS.getColumns()).append(" ) ")
    	    .append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,? ) ");
    	DAOStatement stmt = DAOStatement.prepareStatement(query.toString());
    	stmt.setString(1, recordToInsertInDb.getCustom1());	
    	stmt.setString(2, recordToInsertInDb.getCustom2());	
    	stmt.setString(3, recordToInsertInDb.getCustom3());	
    	stmt.setString(4, recordToInsertInDb.getCustom4());	
    	stmt.setString(5, recordToInsertInDb.getCustom5());	
    	stmt.setString(6, recordToInsertInDb.getScript());	
    	stmt.setInt(7, recordToInsertInDb.getIdd());	
    	stmt.setInt(8, recordToInsertInDb.getIdq());	
    	stmt.setInt(9, recordToInsertInDb.getIdref());	
    	stmt.setInt(10, recordToInsertInDb.getType());	
    	// True becomes 1 and false 0, the same value updateRecord stores in modified.
    	stmt.setInt(11, forceInsertIntoSyncTabs?1:0);
    	return executeUpdateSQL(stmt);
	}


	@Override
	public int massiveInsertOrReplaceRecord(
			Object recordToInsert,
			boolean forceInsertIntoSyncTabs) throws Exception {
		// Binds into the statement from getMassiveInsertOrReplaceStatement;
		// executeMassiveInsertOrReplaceSQL takes no argument, so these values reach it only
		// through that statement, and their order must stay identical to insertRecord's.
		MdcScript recordToInsertInDb = (MdcScript)recordToInsert;
    	DAOStatement stmt = getMassiveInsertOrReplaceStatement();
    	stmt.setString(1, recordToInsertInDb.getCustom1());	
    	stmt.setString(2, recordToInsertInDb.getCustom2());	
    	stmt.setString(3, recordToInsertInDb.getCustom3());	
    	stmt.setString(4, recordToInsertInDb.getCustom4());	
    	stmt.setString(5, recordToInsertInDb.getCustom5());	
    	stmt.setString(6, recordToInsertInDb.getScript());	
    	stmt.setInt(7, recordToInsertInDb.getIdd());	
    	stmt.setInt(8, recordToInsertInDb.getIdq());	
    	stmt.setInt(9, recordToInsertInDb.getIdref());	
    	stmt.setInt(10, recordToInsertInDb.getType());	
    	stmt.setInt(11, forceInsertIntoSyncTabs?1:0);
    	return executeMassiveInsertOrReplaceSQL();
	}
	

	@Override
	public int updateRecord(Object recordToUpdate, boolean forceInsertIntoSyncTabs) throws Exception {
		MdcScript recordToUpdateInDb = (MdcScript)recordToUpdate;
    	StringBuilder query = new StringBuilder()
    	    .append("UPDATE ").append(AppDb.TABLE_SCRIPTS.getName()).append(" SET  custom1 = ? ,custom2 = ? ,custom3 = ? ,custom4 = ? ,custom5 = ? ,script = ? ,modified = ?  WHERE  idd = ?  AND idq = ?  AND idref = ?  AND type = ? ");
    	DAOStatement stmt = DAOStatement.prepareStatement(query.toString());
    	stmt.setString(1, recordToUpdateInDb.getCustom1());	
    	stmt.setString(2, recordToUpdateInDb.getCustom2());	
    	stmt.setString(3, recordToUpdateInDb.getCustom3());	
    	stmt.setString(4, recordToUpdateInDb.getCustom4());	
    	stmt.setString(5, recordToUpdateInDb.getCustom5());	
    	stmt.setString(6, recordToUpdateInDb.getScript());	
		stmt.setInt(7, forceInsertIntoSyncTabs?1:0);
    	stmt.setInt(8, recordToUpdateInDb.getIdd());	
    	stmt.setInt(9, recordToUpdateInDb.getIdq());	
    	stmt.setInt(10, recordToUpdateInDb.getIdref());	
    	stmt.setInt(11, recordToUpdateInDb.getType());	
    	return executeUpdateSQL(stmt);
	}

	
	@Override
	public int deleteRecord(Object recordToDelete) throws Exception {
		// Only the four key fields of the passed MdcScript are read; its text fields play no part.
		MdcScript recordToDeleteInDb = (MdcScript)recordToDelete;
    	StringBuilder query = new StringBuilder()
        	.append("DELETE FROM ").append(AppDb.TABLE_SCRIPTS.getName()).append(" WHERE idd= ? AND idq= ? AND idref= ? AND type= ? ");
    	DAOStatement stmt = DAOStatement.prepareStatement(query.toString());      
    	stmt.setInt(1, recordToDeleteInDb.getIdd());
    	stmt.setInt(2, recordToDeleteInDb.getIdq());
    	stmt.setInt(3, recordToDeleteInDb.getIdref());
    	stmt.setInt(4, recordToDeleteInDb.getType());
    	
    	return executeUpdateSQL(stmt);
	}
	
	
	@Override
	protected StringBuilder getSqlStatementForMassiveInsertOrReplace() {
    	// The eleven placeholders must match both the column count of getColumns() and the eleven
    	// values massiveInsertOrReplaceRecord binds; INSERT OR REPLACE makes SQLite replace a row
    	// that clashes on a unique constraint instead of failing.
    	StringBuilder sql = new StringBuilder();
    	sql.setLength(0);
    	sql
	    	.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_SCRIPTS.getName()).append(" (  ")
	    	.append(AppDb.TABLE_SCRIPTS.getColumns()).append(" ) ")
	    	.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,? ) ");
    	return sql;
	}
	
	
	/**
	 * Builds the key by joining the four ids with '|', e.g. 1,23,4,5 gives "1|23|4|5".
	 */
	protected Object getRecordKeyFromObject(Object recordToProcess){
		// Uses the same four fields as every WHERE clause in this class, so two records with equal
		// keys target the same row.
		MdcScript mdcScript = (MdcScript)recordToProcess;
		return new StringBuilder()
			.append(mdcScript.getIdd()) .append("|").append(mdcScript.getIdq()) .append("|").append(mdcScript.getIdref()) .append("|").append(mdcScript.getType()) 
			.toString();
	}
	
	@Override
	protected  Object getRecordFromResultSet(DAOResultset rs) throws Exception { 
		// Columns are read by name, so their position in the column list doesn't matter here; the
		// constructor takes the six strings, then idd, idq, idref, type, and the modified column
		// is not read.
		return new MdcScript(
		rs.getString("custom1") ,	 
		rs.getString("custom2") ,	 
		rs.getString("custom3") ,	 
		rs.getString("custom4") ,	 
		rs.getString("custom5") ,	 
		rs.getString("script") ,	 
		rs.getInt("idd") ,	 
		rs.getInt("idq") ,	 
		rs.getInt("idref") ,	 
		rs.getInt("type") ) 	
		 ; 
	} 		
}
