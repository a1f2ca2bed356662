/*
 * Stores TabGen records in a generic table where rows are grouped by tabname and told apart within
 * a group by reckey, each carrying twenty string values val01 to val20. Reads select by group, by
 * group and key, or without a filter, and getRecordFromResultSet turns each row into a TabGen.
 * Writes bind values into a DAOStatement in placeholder order and run it through inherited execute
 * helpers, storing forceInsertIntoSyncTabs as 1 or 0. Besides single-row insert, update and
 * delete, deleteTable clears one whole group. An array overload feeds many records, one at a time,
 * through the massive insert-or-replace path.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.TabGen;

import java.util.List;

/**
 * Public, but the constructor is package-private, so only code in this package can create
 * instances.
 */
public class DAOTabGen extends ADAOMdc {

	public enum SearchOrderType{ASC, DESC};
	
	/**
	 * Takes the SQLite handle and AppDb.TABLE_TABGEN, whose name and column list every query below
	 * reuses.
	 */
	DAOTabGen(AppDb appDb) {	
		super(appDb.getSqliteDb(), AppDb.TABLE_TABGEN);
	} 
	
	
	/**
	 * Returns all rows whose tabname equals tabName, in no fixed order since there is no ORDER BY.
	 */
	public List<TabGen> getRecord(String tabName) throws Exception {
        StringBuilder query = new StringBuilder()
        	.append("SELECT ").append(AppDb.TABLE_TABGEN.getColumns()).append(" FROM  ").append(AppDb.TABLE_TABGEN.getName()).append(" WHERE tabname = ? ");
        DAOStatement stmt = DAOStatement.prepareStatement(query.toString());      
		stmt.setString(1, tabName);
        return executeQuerySQL(stmt);
	}
	
	
	/**
	 * Fetches the single row for a group and key; parameter 1 is tabname and 2 is reckey, matching
	 * the WHERE clause order.
	 */
	public TabGen getRecord(String tabName, String recKey) throws Exception { 
        StringBuilder query = new StringBuilder()
        		.append("SELECT ").append(AppDb.TABLE_TABGEN.getColumns()).append(" FROM  ").append(AppDb.TABLE_TABGEN.getName())
        		.append(" WHERE tabname = ? AND reckey = ? ");
        DAOStatement stmt = DAOStatement.prepareStatement(query.toString());      
		stmt.setString(1, tabName);
		stmt.setString(2, recKey);
        // The cast relies on executeOneQuerySQL returning what getRecordFromResultSet builds, a
        // TabGen.
        Object record = executeOneQuerySQL(stmt);
        return (TabGen)record;
	}
	
	
	/**
	 * Unfiltered read of every group at once.
	 */
	@Override
	public List<TabGen> getRecord() throws Exception {
        StringBuilder query = new StringBuilder()
        		.append("SELECT ").append(AppDb.TABLE_TABGEN.getColumns()).append(" FROM  ").append(AppDb.TABLE_TABGEN.getName());
        DAOStatement stmt = DAOStatement.prepareStatement(query.toString());      
        List<TabGen> searchResponse = executeQuerySQL(stmt);
        return searchResponse;
	}
	
	
	@Override
	public int insertRecord(Object recordToInsert, boolean forceInsertIntoSyncTabs) throws Exception {
		// The 23 placeholders are key, tabname, twenty values and the flag, bound in that order;
		// the SQL names no columns itself, so this order must match getColumns(), e.g. position 1
		// is the key and 23 the flag.
		TabGen recordToInsertInDb = (TabGen) recordToInsert;
    	StringBuilder query = new StringBuilder()
    	    .append("INSERT INTO ").append(AppDb.TABLE_TABGEN.getName()).append(" ( ")
    	    .append(AppDb.TABLE_TABGEN.getColumns()).append(" ) ")
    	    .append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
    	DAOStatement stmt = DAOStatement.prepareStatement(query.toString());
    	stmt.setString(1, recordToInsertInDb.getKey());
    	stmt.setString(2, recordToInsertInDb.getTabName());	
    	// Positions 3 to 22 take val01 to val20 through getCompleteVal01 to getCompleteVal20, the
    	// same getters updateRecord and the massive path use.
    	stmt.setString(3, recordToInsertInDb.getCompleteVal01());
    	stmt.setString(4, recordToInsertInDb.getCompleteVal02());
    	stmt.setString(5, recordToInsertInDb.getCompleteVal03());
    	stmt.setString(6, recordToInsertInDb.getCompleteVal04());
    	stmt.setString(7, recordToInsertInDb.getCompleteVal05());
    	stmt.setString(8, recordToInsertInDb.getCompleteVal06());
    	stmt.setString(9, recordToInsertInDb.getCompleteVal07());
    	stmt.setString(10, recordToInsertInDb.getCompleteVal08());
    	stmt.setString(11, recordToInsertInDb.getCompleteVal09());
    	stmt.setString(12, recordToInsertInDb.getCompleteVal10());
    	stmt.setString(13, recordToInsertInDb.getCompleteVal11());
    	stmt.setString(14, recordToInsertInDb.getCompleteVal12());
    	stmt.setString(15, recordToInsertInDb.getCompleteVal13());
    	stmt.setString(16, recordToInsertInDb.getCompleteVal14());
    	stmt.setString(17, recordToInsertInDb.getCompleteVal15());
    	stmt.setString(18, recordToInsertInDb.getCompleteVal16());
    	stmt.setString(19, recordToInsertInDb.getCompleteVal17());
    	stmt.setString(20, recordToInsertInDb.getCompleteVal18());
    	stmt.setString(21, recordToInsertInDb.getCompleteVal19());
    	stmt.setString(22, recordToInsertInDb.getCompleteVal20());
		// 1 for true and 0 for false; updateRecord writes the same value to modified.
		stmt.setInt(23, forceInsertIntoSyncTabs?1:0);
    	return executeUpdateSQL(stmt);
	}
 

	@Override
	public int updateRecord(Object recordToUpdate, boolean forceInsertIntoSyncTabs) throws Exception {
		// Updates all twenty values and modified, keyed by reckey and tabname; key and group are
		// bound last, at 22 and 23, after the 21 SET values, and this method never changes them.
		TabGen recordToUpdateInDb = (TabGen)recordToUpdate; 
    	StringBuilder query = new StringBuilder()
    	    .append("UPDATE ").append(AppDb.TABLE_TABGEN.getName()).append(" SET  val01 = ? ,val02 = ? ,val03 = ? ,val04 = ? ,val05 = ? ,val06 = ? ,val07 = ? ,val08 = ? ,val09 = ? ,val10 = ? ,val11 = ? ,val12 = ? ,val13 = ? ,val14 = ? ,val15 = ? ,val16 = ? ,val17 = ? ,val18 = ? ,val19 = ? ,val20 = ? ,modified = ?  WHERE  reckey = ?  AND tabname = ? ");
    	DAOStatement stmt = DAOStatement.prepareStatement(query.toString());
    	stmt.setString(1, recordToUpdateInDb.getCompleteVal01());
    	stmt.setString(2, recordToUpdateInDb.getCompleteVal02());
    	stmt.setString(3, recordToUpdateInDb.getCompleteVal03());
    	stmt.setString(4, recordToUpdateInDb.getCompleteVal04());
    	stmt.setString(5, recordToUpdateInDb.getCompleteVal05());
    	stmt.setString(6, recordToUpdateInDb.getCompleteVal06());
    	stmt.setString(7, recordToUpdateInDb.getCompleteVal07());
    	stmt.setString(8, recordToUpdateInDb.getCompleteVal08());
    	stmt.setString(9, recordToUpdateInDb.getCompleteVal09());
    	stmt.setString(10, recordToUpdateInDb.getCompleteVal10());
    	stmt.setString(11, recordToUpdateInDb.getCompleteVal11());
    	stmt.setString(12, recordToUpdateInDb.getCompleteVal12());
    	stmt.setString(13, recordToUpdateInDb.getCompleteVal13());
    	stmt.setString(14, recordToUpdateInDb.getCompleteVal14());
    	stmt.setString(15, recordToUpdateInDb.getCompleteVal15());
    	stmt.setString(16, recordToUpdateInDb.getCompleteVal16());
    	stmt.setString(17, recordToUpdateInDb.getCompleteVal17());
    	stmt.setString(18, recordToUpdateInDb.getCompleteVal18());
    	stmt.setString(19, recordToUpdateInDb.getCompleteVal19());
    	stmt.setString(20, recordToUpdateInDb.getCompleteVal20());
		// Position 21 is the modified column, the last SET item before the two WHERE values.
		stmt.setInt(21, forceInsertIntoSyncTabs?1:0);
    	stmt.setString(22, recordToUpdateInDb.getKey());
    	stmt.setString(23, recordToUpdateInDb.getTabName());
    	return executeUpdateSQL(stmt);
	}
      
    
	@Override
	public int deleteRecord(Object recordToDelete) throws Exception {
		// Deletes one row; only getKey and getTabName of the TabGen are read.
		TabGen recordToDeleteV = (TabGen)recordToDelete;
    	StringBuilder query = new StringBuilder()
        	.append("DELETE FROM ").append(AppDb.TABLE_TABGEN.getName()).append(" WHERE reckey= ? AND tabname= ? ");
    	DAOStatement stmt = DAOStatement.prepareStatement(query.toString());      
    	stmt.setString(1, recordToDeleteV.getKey());
    	stmt.setString(2, recordToDeleteV.getTabName());
    	return executeUpdateSQL(stmt);
	}
	
	
	/**
	 * Removes every row of group tabName in one statement and returns the result of
	 * executeUpdateSQL; a group with no rows simply matches nothing.
	 */
	public int deleteTable(String tabName)throws Exception{
		StringBuilder query = new StringBuilder()
			.append("DELETE FROM ").append(AppDb.TABLE_TABGEN.getName()).append(" WHERE tabname= ? ");
		DAOStatement stmt = DAOStatement.prepareStatement(query.toString());      
		stmt.setString(1, tabName);
		return executeUpdateSQL(stmt);
	}

	

	@Override
	public int massiveInsertOrReplaceRecord(
			Object recordToInsert,
			boolean forceInsertIntoSyncTabs) throws Exception {
		// Same 23 bindings as insertRecord in the same order, but written into the statement from
		// getMassiveInsertOrReplaceStatement; executeMassiveInsertOrReplaceSQL takes no argument,
		// so the values reach it only through that statement.
		TabGen recordToInsertInDb = (TabGen)recordToInsert;
    	DAOStatement stmt = getMassiveInsertOrReplaceStatement();
    	stmt.setString(1, recordToInsertInDb.getKey());
    	stmt.setString(2, recordToInsertInDb.getTabName());	
    	stmt.setString(3, recordToInsertInDb.getCompleteVal01());
    	stmt.setString(4, recordToInsertInDb.getCompleteVal02());
    	stmt.setString(5, recordToInsertInDb.getCompleteVal03());
    	stmt.setString(6, recordToInsertInDb.getCompleteVal04());
    	stmt.setString(7, recordToInsertInDb.getCompleteVal05());
    	stmt.setString(8, recordToInsertInDb.getCompleteVal06());
    	stmt.setString(9, recordToInsertInDb.getCompleteVal07());
    	stmt.setString(10, recordToInsertInDb.getCompleteVal08());
    	stmt.setString(11, recordToInsertInDb.getCompleteVal09());
    	stmt.setString(12, recordToInsertInDb.getCompleteVal10());
    	stmt.setString(13, recordToInsertInDb.getCompleteVal11());
    	stmt.setString(14, recordToInsertInDb.getCompleteVal12());
    	stmt.setString(15, recordToInsertInDb.getCompleteVal13());
    	stmt.setString(16, recordToInsertInDb.getCompleteVal14());
    	stmt.setString(17, recordToInsertInDb.getCompleteVal15());
    	stmt.setString(18, recordToInsertInDb.getCompleteVal16());
    	stmt.setString(19, recordToInsertInDb.getCompleteVal17());
    	stmt.setString(20, recordToInsertInDb.getCompleteVal18());
    	stmt.setString(21, recordToInsertInDb.getCompleteVal19());
    	stmt.setString(22, recordToInsertInDb.getCompleteVal20());
    	stmt.setInt(23, forceInsertIntoSyncTabs?1:0);
    	return executeMassiveInsertOrReplaceSQL();
	}
	
	
	/**
	 * Sends each element through the single-record overload in array order; the cast to TabGen
	 * makes the call resolve to the Object version rather than back to this one, a non-TabGen
	 * element throws ClassCastException after earlier elements were already passed on, and a null
	 * array throws NullPointerException at length.
	 */
	public int massiveInsertOrReplaceRecord( 
			Object [] recordsToInsert,  
			boolean forceInsertIntoSyncTabs) throws Exception {
		final int totRecordToInsert = recordsToInsert.length;
		if(totRecordToInsert>0){
			for (int i = 0; i < totRecordToInsert; i++) {
				massiveInsertOrReplaceRecord((TabGen)recordsToInsert[i], forceInsertIntoSyncTabs);
			}
		}
		// Returns -1 whatever happened; the counts from each single-record call are discarded, so
		// callers can't learn from it how many rows changed.
		return -1;
	}
	


	@Override
	protected  Object getRecordFromResultSet(DAOResultset rs) throws Exception { 
		// Columns are read by name, and the modified column isn't read; the constructor takes
		// tabname first and reckey second, the reverse of the insert binding order, so don't align
		// the two by position.
		return new TabGen(
		rs.getString("tabname") ,	 
		rs.getString("reckey") ,	 
		rs.getString("val01") ,	 
		rs.getString("val02") ,	 
		rs.getString("val03") ,	 
		rs.getString("val04") ,	 
		rs.getString("val05") ,	 
		rs.getString("val06") ,	 
		rs.getString("val07") ,	 
		rs.getString("val08") ,	 
		rs.getString("val09") ,	 
		rs.getString("val10") ,	 
		rs.getString("val11") ,	 
		rs.getString("val12") ,	 
		rs.getString("val13") ,	 
		rs.getString("val14") ,	 
		rs.getString("val15") ,	 
		rs.getString("val16") ,	 
		rs.getString("val17") ,	 
		rs.getString("val18") ,	 
		rs.getString("val19") ,	 
		rs.getString("val20") )
		 ; 
	} 


	@Override
	protected StringBuilder getSqlStatementForMassiveInsertOrReplace() {
    	// INSERT OR REPLACE makes SQLite replace a row that clashes on a unique constraint instead
    	// of failing; the 23 placeholders must match getColumns() and the 23 bindings of
    	// massiveInsertOrReplaceRecord.
    	StringBuilder sql = new StringBuilder();
    	sql.setLength(0);
    	sql
	    	.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_TABGEN.getName()).append(" ( ")
	    	.append(AppDb.TABLE_TABGEN.getColumns()).append(" ) ")
	    	.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
    	return sql;
	}
}
