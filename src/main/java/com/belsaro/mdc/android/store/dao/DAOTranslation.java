/*
 * Package-private data access for the translations table, built on ADAOMdc. Each method writes its
 * SQL, binds values by position on a DAOStatement and passes it to an inherited execute helper. A
 * row is identified by lang, id, idt, idk and tipo together. Insert and the INSERT OR REPLACE path
 * bind twelve values in the order of the table's column list, and the last of these is a 1/0 flag
 * that updateRecord writes into the modified column. getRecordFromResultSet turns a result row
 * back into a Translation.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.Translation;

import java.util.List;

/*package*/ class DAOTranslation extends ADAOMdc {
	
	/*package*/ DAOTranslation(AppDb store) {
		super(store.getSqliteDb(), AppDb.TABLE_TRANSLATIONS);
	}
	
	
	/**
	 * Looks up one translation by its full five-part key. Values are bound in the order id, idt,
	 * idk, lang, tipo, which follows the placeholders in the WHERE clause rather than this
	 * method's parameter order. The single result from executeOneQuerySQL is cast to Translation.
	 */
	public Translation getRecord (String lang, int id, int idt, String idk, int tipo) throws Exception {
		
		String sql = "SELECT " + AppDb.TABLE_TRANSLATIONS.getColumns() + 
					 " FROM  " + AppDb.TABLE_TRANSLATIONS.getName() +
					 " WHERE id= ? AND idt= ? AND idk = ? AND lang= ? AND tipo= ? ";
		
		DAOStatement insStatement = DAOStatement.prepareStatement(sql);
		
		insStatement.setInt     ( 1, id);
		insStatement.setInt     ( 2, idt);
		insStatement.setString  ( 3, idk);
		insStatement.setString  ( 4, lang);
		insStatement.setInt     ( 5, tipo);
		
		return (Translation) executeOneQuerySQL(insStatement);							
	}
	
	
	/**
	 * Reads every row of the table with no filter or ordering and returns the raw List from
	 * executeQuerySQL.
	 */
	@Override
	public List getRecord () throws Exception {
		
		String sql = "SELECT " + AppDb.TABLE_TRANSLATIONS.getColumns() + 
					 " FROM  " + AppDb.TABLE_TRANSLATIONS.getName();
		
		DAOStatement insStatement = DAOStatement.prepareStatement(sql);
		
		return executeQuerySQL(insStatement);							
	}
	
	
	@Override
	public int insertRecord(Object obj, boolean notDownloadedRecord) throws Exception {
		
		// The column list comes from getColumns(), so the twelve placeholders and the bindings
		// below must follow that list's order. Adding a column means changing getColumns, the
		// placeholder count and these bindings together.
		String sql = "INSERT INTO " + AppDb.TABLE_TRANSLATIONS.getName() +
					 " ( " + AppDb.TABLE_TRANSLATIONS.getColumns() + " ) " +
					 " VALUES ( ?,?,?,?,?,?,?,?,?,?,?,? ) ";
		
		Translation rec = (Translation) obj;
		
		DAOStatement insStatement = DAOStatement.prepareStatement(sql);
		
		insStatement.setString  ( 1, rec.getCustom1());
		insStatement.setString  ( 2, rec.getCustom2());
		insStatement.setString  ( 3, rec.getCustom3());
		insStatement.setString  ( 4, rec.getCustom4());
		insStatement.setString  ( 5, rec.getCustom5());
		insStatement.setString  ( 6, rec.getLang());
		insStatement.setString  ( 7, rec.getTranslation());
		insStatement.setInt     ( 8, rec.getId());
		insStatement.setInt     ( 9, rec.getIdt());
		insStatement.setString  ( 10, rec.getIdk());
		insStatement.setInt     ( 11, rec.getTipo());
		// The flag is stored as 1 or 0, and updateRecord writes the same flag into modified.
		insStatement.setInt     ( 12, (notDownloadedRecord) ? 1 : 0);
		
		return executeUpdateSQL(insStatement);
	}
	
	
	@Override
	public int massiveInsertOrReplaceRecord(Object obj, boolean updateModifiedField) throws Exception {
		Translation rec = (Translation) obj;
		
		// We must be sure of the parameter's order!!!
		DAOStatement insStatement = getMassiveInsertOrReplaceStatement();
		
		// These are the same twelve positions as in insertRecord and in the VALUES list of
		// getSqlStatementForMassiveInsertOrReplace. Any mismatch would store values in the wrong
		// columns.
		insStatement.setString  ( 1, rec.getCustom1());
		insStatement.setString  ( 2, rec.getCustom2());
		insStatement.setString  ( 3, rec.getCustom3());
		insStatement.setString  ( 4, rec.getCustom4());
		insStatement.setString  ( 5, rec.getCustom5());
		insStatement.setString  ( 6, rec.getLang());
		insStatement.setString  ( 7, rec.getTranslation());
		insStatement.setInt     ( 8, rec.getId());
		insStatement.setInt     ( 9, rec.getIdt());
		insStatement.setString  ( 10, rec.getIdk());
		insStatement.setInt     ( 11, rec.getTipo());
		insStatement.setInt     ( 12, (updateModifiedField) ? 1 : 0);

		return executeMassiveInsertOrReplaceSQL();
	}

	

	
	@Override
	public int updateRecord(Object obj, boolean notDownloadedRecord) throws Exception {
		
		// Only the payload columns and modified are changed. The five key columns sit in the WHERE
		// clause, so changing a key needs a delete followed by an insert.
		String sql = "UPDATE " + AppDb.TABLE_TRANSLATIONS.getName() +
				 	 " SET  custom1 = ? ,custom2 = ? ,custom3 = ? ,custom4 = ? ,custom5 = ? ,translation = ? ,modified = ? " +
				 	 " WHERE  lang = ?  AND id = ?  AND idt = ?  AND idk = ?  AND tipo = ? ";
		
		Translation rec = (Translation) obj;
		
		DAOStatement insStatement = DAOStatement.prepareStatement(sql);
	
		insStatement.setString  ( 1, rec.getCustom1());
		insStatement.setString  ( 2, rec.getCustom2());
		insStatement.setString  ( 3, rec.getCustom3());
		insStatement.setString  ( 4, rec.getCustom4());
		insStatement.setString  ( 5, rec.getCustom5());
		insStatement.setString  ( 6, rec.getTranslation());
		// Unlike insertRecord, the flag is bound before the key values, because the SET
		// placeholders come before the WHERE placeholders.
		insStatement.setInt     ( 7,(notDownloadedRecord) ? 1 : 0);
		insStatement.setString  ( 8, rec.getLang());
		insStatement.setInt     ( 9, rec.getId());
		insStatement.setInt     ( 10, rec.getIdt());
		insStatement.setString  ( 11, rec.getIdk());
		insStatement.setInt     ( 12, rec.getTipo());
		
		return executeUpdateSQL(insStatement);
	}
	
	
	@Override
	public int deleteRecord(Object obj) throws Exception {
		// Deletes by the same five-column key as updateRecord and reads only the key getters of
		// the passed Translation.
		String sql = "DELETE FROM " + AppDb.TABLE_TRANSLATIONS.getName() +
	 	 			 " WHERE lang= ? AND id= ? AND idt= ? AND idk= ? AND tipo= ? ";
						
		Translation rec = (Translation) obj;
		
		DAOStatement insStatement = DAOStatement.prepareStatement(sql);
		
		insStatement.setString  ( 1, rec.getLang());
		insStatement.setInt     ( 2, rec.getId());
		insStatement.setInt     ( 3, rec.getIdt());
		insStatement.setString  ( 4, rec.getIdk());
		insStatement.setInt     ( 5, rec.getTipo());
		
		return executeUpdateSQL(insStatement);
	}


	@Override
	protected StringBuilder getSqlStatementForMassiveInsertOrReplace() {
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		// INSERT OR REPLACE overwrites a row that conflicts on a key constraint instead of
		// failing. The twelve placeholders must match getColumns() and the bindings in
		// massiveInsertOrReplaceRecord.
		sb.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_TRANSLATIONS.getName()).append(" (  ").append(AppDb.TABLE_TRANSLATIONS.getColumns()).append(" ) ");
		sb.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,? ) ");
		return sb;
	}

	
	protected Object getRecordKeyFromObject(Object record) {
		Translation rec = (Translation) record;
		// Joins lang, id, idt and tipo with "|" into one text key. For example, lang "it", id 5,
		// idt 2 and tipo 1 give "it|5|2|1".
		return rec.getLang()+"|"+String.valueOf(rec.getId())+"|"+String.valueOf(rec.getIdt())+"|"+String.valueOf(rec.getTipo());
	}

	
	@Override
	protected Object getRecordFromResultSet(DAOResultset rs) throws Exception {
	
	
		// Columns are read by name, so their order in the result does not matter. The 1/0 flag
		// column is not read back into the Translation.
		return new Translation (rs.getString  ( "custom1"),
				 			    rs.getString  ( "custom2"),
				 			    rs.getString  ( "custom3"),
				 			    rs.getString  ( "custom4"),
				 			    rs.getString  ( "custom5"),	
				 			    rs.getString  ( "lang"),
				 			    rs.getString  ( "translation"),	
					 			rs.getInt     ( "id"),	
					 			rs.getInt     ( "idt"),	
					 			rs.getString  ( "idk"),	
					 			rs.getInt     ( "tipo")
								);
		
	}




	
}
