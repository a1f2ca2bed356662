/*
 * Maps TabGenLocalSortOrder objects to rows of the local sort order table, where a row is
 * identified by reckey, tabname, idd and idq and carries a sort order number. Lookups, updates and
 * deletes all match on those four key columns. Inserts bind all six columns by position, with the
 * caller's setFlagModified stored as 1 or 0 in the last one. getRecordKeyFromObject joins the same
 * four key parts into one string, and getRecordFromResultSet turns a row back into a model.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.TabGenLocalSortOrder;

import java.util.List;

/**
 * DAO for table {@link AppDb#TABLE_TABGEN_LOCAL_SORTORDER}
 */
class DAOTabGenLocalSortOrder extends ADAOMdc {
	
	/**
	 * Binds this DAO to the app's SQLite database and the local sort order table descriptor used
	 * to build every statement below.
	 */
	DAOTabGenLocalSortOrder(AppDb appDb) {
		super(appDb.getSqliteDb(), AppDb.TABLE_TABGEN_LOCAL_SORTORDER);
	} 

	/**
	 * Returns the row whose four key columns all match; idd and idq are compared as integers, the
	 * other two as text.
	 */
	public TabGenLocalSortOrder getRecord(String lsReckey, String lsTabname, int lsIdd, int lsIdq) throws Exception {
		DAOStatement ds = DAOStatement.prepareStatement("SELECT "+ AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getColumns() +" FROM  "+ AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getName() +" WHERE ls_reckey= ? AND ls_tabname= ? AND ls_idd= ? AND ls_idq= ? ");
		ds.setString(1, lsReckey);
		ds.setString(2, lsTabname);
		ds.setInt(3, lsIdd);
		ds.setInt(4, lsIdq);
		return (TabGenLocalSortOrder) this.executeOneQuerySQL(ds);
	}

	@Override
	public List getRecord() throws Exception {
		// No WHERE clause, so every row of the table is returned.
		DAOStatement ds = DAOStatement.prepareStatement("SELECT "+ AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getColumns() +" FROM  "+ AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getName() );
		return this.executeQuerySQL(ds);
	}

	@Override
	public int insertRecord(Object record, boolean setFlagModified) throws Exception {
		TabGenLocalSortOrder rec = (TabGenLocalSortOrder) record;
		// Six placeholders in getColumns order: the four key parts, the sort order, then the
		// modified flag.
		DAOStatement ds = DAOStatement.prepareStatement("INSERT INTO "+ AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getName()+" ( "+ AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getColumns() +" )  VALUES ( ?,?,?,?,?,? ) ");
		ds.setString(1, rec.getLs_reckey());
		ds.setString(2, rec.getLs_tabname());
		ds.setInt(3, rec.getLs_idd());
		ds.setInt(4, rec.getLs_idq());
		ds.setInt(5, rec.getLs_sortorder());
		ds.setInt(6, setFlagModified ? 1:0);
		return this.executeUpdateSQL(ds);
	}

	@Override
	public int massiveInsertOrReplaceRecord(Object record, boolean setFlagModified) throws Exception {
		// Get model
		TabGenLocalSortOrder rec = (TabGenLocalSortOrder) record;	
		// Set data
		DAOStatement ds = this.getMassiveInsertOrReplaceStatement();
		// Same six bindings in the same order as insertRecord, applied to the statement from
		// getMassiveInsertOrReplaceStatement instead of a newly prepared one.
		ds.setString(1, rec.getLs_reckey());
		ds.setString(2, rec.getLs_tabname());
		ds.setInt(3, rec.getLs_idd());
		ds.setInt(4, rec.getLs_idq());
		ds.setInt(5, rec.getLs_sortorder());
		ds.setInt(6, setFlagModified ? 1:0);
		return this.executeMassiveInsertOrReplaceSQL(); 
	}

	@Override
	public int updateRecord(Object record, boolean setFlagModified) throws Exception {
		TabGenLocalSortOrder rec = (TabGenLocalSortOrder) record;
		StringBuilder sb = new StringBuilder();
		// Only ls_sortorder and the modified column change; the four key columns only find the
		// row, so moving an entry to sort order 5 leaves its key untouched.
		sb.append("UPDATE ").append(AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getName()).append(" SET ")
		  .append(" ls_sortorder = ? ").append(",modified = ? ")
		  .append(" WHERE ").append(" ls_reckey = ? ").append(" AND ls_tabname = ? ")
		  							.append(" AND ls_idd = ? ").append(" AND ls_idq = ? ");
		DAOStatement ds = DAOStatement.prepareStatement(sb.toString());
		// Binding order follows the SQL text: the two SET values first, then the four WHERE
		// values.
		ds.setInt(1, rec.getLs_sortorder());
		ds.setInt(2, setFlagModified ? 1:0);
		ds.setString(3, rec.getLs_reckey());
		ds.setString(4, rec.getLs_tabname());
		ds.setInt(5, rec.getLs_idd());
		ds.setInt(6, rec.getLs_idq());
		return this.executeUpdateSQL(ds);
	}

	@Override
	public int deleteRecord(Object record) throws Exception {
		TabGenLocalSortOrder rec = (TabGenLocalSortOrder) record;
		StringBuilder sb = new StringBuilder();
		// Deletes by the full four-part key; the record's sort order is ignored.
		sb.append("DELETE FROM ").append(AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getName())
		  .append(" WHERE ls_reckey= ? AND ls_tabname= ? AND ls_idd= ? AND ls_idq= ? ");
		DAOStatement ds = DAOStatement.prepareStatement(sb.toString());
		ds.setString(1, rec.getLs_reckey());
		ds.setString(2, rec.getLs_tabname());
		ds.setInt(3, rec.getLs_idd());
		ds.setInt(4, rec.getLs_idq());
		return this.executeUpdateSQL(ds);
	}
	
	@Override
	protected StringBuilder getSqlStatementForMassiveInsertOrReplace() {
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		// With INSERT OR REPLACE, SQLite replaces a row that would violate a unique or primary key
		// constraint, so reloading an existing entry overwrites its sort order instead of failing.
		sb.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getName())
		  .append(" (  ").append(AppDb.TABLE_TABGEN_LOCAL_SORTORDER.getColumns()).append(" ) ")
		  .append(" VALUES ( ?,?,?,?,?,? ) ");
		return sb;
	}
	
	/**
	 * Joins the four key parts with '|', e.g. reckey "A", tabname "T", idd 1, idq 23 give
	 * "A|T|1|23".
	 */
	protected Object getRecordKeyFromObject(Object record) {
		TabGenLocalSortOrder rec = (TabGenLocalSortOrder) record;
		return (rec.getLs_reckey() + "|" + rec.getLs_tabname() + "|" + String.valueOf(rec.getLs_idd()) + "|" + String.valueOf(rec.getLs_idq()));
	}
	
	@Override
	protected Object getRecordFromResultSet(DAOResultset drs) throws Exception {
		// Reads the five model columns; the modified flag written on insert or update is not
		// carried into the model.
		return new TabGenLocalSortOrder(
				drs.getString("ls_reckey"),
				drs.getString("ls_tabname"),
				drs.getInt("ls_idd"),
				drs.getInt("ls_idq"),
				drs.getInt("ls_sortorder"));
	}
}
