/*
 * Package-private data access for a table of named integer values, with one row per uidname, built
 * on ADAOMdc. Each method builds its SQL, binds values by position and runs it through an
 * inherited execute helper. uidname is the only key for lookup, update and delete. Rows are
 * written as uidname, uid and a 1/0 flag, and on update the flag goes into modified.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.Uuid;

import java.util.List;

/*package*/ class DAOUuid extends ADAOMdc {

	/**
	 * Fixed values stored in the uidname column to name specific rows.
	 */
	public static final String UUID_NAME_ANSWERSGROUP          = "answersgroup";
	public static final String UUID_NAME_QUESTIONNAIRESDRAFTS  = "questionnairesdrafts";	
	
	/*package*/ DAOUuid(AppDb store) {
		super(store.getSqliteDb(), AppDb.TABLE_UID);
	}
	
	/**
	 * Returns the single row with the given name, cast to Uuid.
	 */
	public Uuid getRecord(String uidName) throws Exception {
		
		String sql = "SELECT " + AppDb.TABLE_UID.getColumns() + 
					 " FROM  " + AppDb.TABLE_UID.getName() +
					 " WHERE uidname= ? ";
		
		DAOStatement insStatement = DAOStatement.prepareStatement(sql);
		
		insStatement.setString  ( 1, uidName);
		
		return (Uuid) executeOneQuerySQL(insStatement);							
	}
	
	@Override
	public List getRecord() throws Exception {
		String sql = "SELECT " + AppDb.TABLE_UID.getColumns() + 
		 " FROM  " + AppDb.TABLE_UID.getName();

		DAOStatement insStatement = DAOStatement.prepareStatement(sql);
		
		return executeQuerySQL(insStatement);
	}
	

	@Override
	public int insertRecord(Object obj, boolean notDownloadedRecord) throws Exception {
		// The three placeholders are bound as uidname, uid and the flag, which is the order
		// getColumns() must list them in.
		String sql =   "INSERT INTO " + AppDb.TABLE_UID.getName() +
					   " ( " + AppDb.TABLE_UID.getColumns() + " ) " +
					   " VALUES ( ?,?,? ) ";

		Uuid rec = (Uuid) obj;

		DAOStatement insStatement = DAOStatement.prepareStatement(sql);

		insStatement.setString  ( 1, rec.getUidName());
		insStatement.setInt     ( 2, rec.getUid());
		insStatement.setInt     ( 3, (notDownloadedRecord) ? 1 : 0);

		return executeUpdateSQL(insStatement);
	}

	@Override
	public int updateRecord(Object obj, boolean notDownloadedRecord) throws Exception {
		
		// uidname stays in the WHERE clause, so a row cannot be renamed here; only uid and
		// modified change.
		String sql = "UPDATE " + AppDb.TABLE_UID.getName() +
				 	 " SET  uid = ? ,modified = ? " +
				 	 " WHERE  uidname = ? ";

		Uuid rec = (Uuid) obj;
		
		DAOStatement insStatement = DAOStatement.prepareStatement(sql);
	
		insStatement.setInt     ( 1, rec.getUid());
		insStatement.setInt     ( 2, (notDownloadedRecord) ? 1 : 0);
		insStatement.setString  ( 3, rec.getUidName());
		
		return executeUpdateSQL(insStatement);
	}
	
	
	@Override
	public int deleteRecord(Object obj) throws Exception {
		String sql = "DELETE FROM " + AppDb.TABLE_UID.getName() +
	 	 			 " WHERE uidname= ? ";
						
		Uuid rec = (Uuid) obj;
		
		DAOStatement insStatement = DAOStatement.prepareStatement(sql);
		
		insStatement.setString  ( 1, rec.getUidName());
		
		return executeUpdateSQL(insStatement);
	}
	
	
	@Override
	protected StringBuilder getSqlStatementForMassiveInsertOrReplace() {
		// INSERT OR REPLACE INTO EMP (ID, NAME, SURNAME) VALUES (?,?,?)
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		// INSERT OR REPLACE overwrites a row that conflicts on a key constraint. The placeholder
		// order matches the bindings in massiveInsertOrReplaceRecord.
		sb.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_UID.getName()).append(" ( ").append(AppDb.TABLE_UID.getColumns()).append(" ) ");
		sb.append(" VALUES ( ?,?,? ) ");
		return sb;
	}
	
	

	@Override
	public int massiveInsertOrReplaceRecord(Object obj, boolean updateModifiedField) throws Exception {
		Uuid rec = (Uuid) obj;
		
		// We must be sure of the parameter's order!!!
		DAOStatement insStatement = getMassiveInsertOrReplaceStatement();
		
		// Positions 1 to 3 follow the VALUES list built in
		// getSqlStatementForMassiveInsertOrReplace.
		insStatement.setString  ( 1, rec.getUidName());
		insStatement.setInt     ( 2, rec.getUid());		
		insStatement.setInt     ( 3, (updateModifiedField) ? 1 : 0);
		
		return executeMassiveInsertOrReplaceSQL();
	}


	
	@Override
	protected Object getRecordFromResultSet(DAOResultset rs) throws Exception {
		// Builds a Uuid from the uidname and uid columns by name; the flag is not read back.
		return new Uuid(   rs.getString  ( "uidname"),
						   rs.getInt     ( "uid")
				        );
	}


	


}
