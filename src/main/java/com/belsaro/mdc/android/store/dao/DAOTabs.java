/*
 * Maps Tab objects to rows of the tab bar table, where a row is found by the two integers idt and
 * idtb. Select, update and delete match on that pair, and getRecordKeyFromObject joins the same
 * pair into a string key. Inserts bind fifteen values by position, so the binding order, which
 * puts custom10 right after custom1 and the key pair after the text fields, must follow the
 * table's getColumns list. The last inserted value is 1 or 0 from setFlagModified.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.Tab;

import java.util.List;

/**
 * DAO for table {@link AppDb#TABLE_TABBARS}
 */
class DAOTabs extends ADAOMdc {

	/**
	 * Binds this DAO to the app's SQLite database and the tab bar table descriptor used to build
	 * every statement below.
	 */
	DAOTabs(AppDb appDb) {
		super(appDb.getSqliteDb(), AppDb.TABLE_TABBARS);
	}

	/**
	 * Returns the row for one idt and idtb pair.
	 */
	public Tab getRecord(int idt, int idtb) throws Exception {
		DAOStatement ds = DAOStatement.prepareStatement(new StringBuffer()
				.append("SELECT ").append(AppDb.TABLE_TABBARS.getColumns())
				.append(" FROM  ").append(AppDb.TABLE_TABBARS.getName())
				.append(" WHERE idt= ? AND idtb= ? ") 
				.toString());
		ds.setInt(1, idt);
		ds.setInt(2, idtb);
		return (Tab) this.executeOneQuerySQL(ds);
	}
	
	@Override
	public List getRecord() throws Exception {
		// No WHERE clause, so every tab bar row is returned.
		DAOStatement ds = DAOStatement.prepareStatement(new StringBuffer()
				.append("SELECT ").append(AppDb.TABLE_TABBARS.getColumns())
				.append(" FROM  ").append(AppDb.TABLE_TABBARS.getName())
				.toString());
		return this.executeQuerySQL(ds);
	}
	
	@Override
    public int insertRecord(Object record, boolean setFlagModified) throws Exception {
		Tab rec = (Tab) record;		
		// Fifteen placeholders: twelve text fields, then idt, idtb and the modified flag.
		DAOStatement ds = DAOStatement.prepareStatement(new StringBuffer()
				.append("INSERT INTO ").append(AppDb.TABLE_TABBARS.getName())
				.append(" ( ").append(AppDb.TABLE_TABBARS.getColumns()).append(" ) ")
				.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ")
				.toString());
		ds.setString(1, rec.getCustom1());
		// Position 2 holds custom10, not custom2; the same order is used in every statement of
		// this class and in getRecordFromResultSet, so a reordering must touch all of them.
		ds.setString(2, rec.getCustom10());
		ds.setString(3, rec.getCustom2());
		ds.setString(4, rec.getCustom3());
		ds.setString(5, rec.getCustom4());
		ds.setString(6, rec.getCustom5());
		ds.setString(7, rec.getCustom6());
		ds.setString(8, rec.getCustom7());
		ds.setString(9, rec.getCustom8());
		ds.setString(10, rec.getCustom9());
		ds.setString(11, rec.getImg());
		ds.setString(12, rec.getTabname());
		ds.setInt(13, rec.getIdt());
		ds.setInt(14, rec.getIdtb());
		ds.setInt(15, setFlagModified ? 1:0);
		return this.executeUpdateSQL(ds);
	}

	@Override
	public int massiveInsertOrReplaceRecord(Object record, boolean setFlagModified) throws Exception {
		// Get model
		Tab rec = (Tab) record;	
		// Set data
		DAOStatement ds = this.getMassiveInsertOrReplaceStatement();
		// Same fifteen bindings in the same order as insertRecord, applied to the statement from
		// getMassiveInsertOrReplaceStatement rather than a newly prepared one.
		ds.setString(1, rec.getCustom1());
		ds.setString(2, rec.getCustom10());
		ds.setString(3, rec.getCustom2());
		ds.setString(4, rec.getCustom3());
		ds.setString(5, rec.getCustom4());
		ds.setString(6, rec.getCustom5());
		ds.setString(7, rec.getCustom6());
		ds.setString(8, rec.getCustom7());
		ds.setString(9, rec.getCustom8());
		ds.setString(10, rec.getCustom9());
		ds.setString(11, rec.getImg());
		ds.setString(12, rec.getTabname());
		ds.setInt(13, rec.getIdt());
		ds.setInt(14, rec.getIdtb());
		ds.setInt(15, setFlagModified ? 1:0);
		return this.executeMassiveInsertOrReplaceSQL(); 
	}

	@Override
	public int updateRecord(Object record, boolean setFlagModified) throws Exception {
		Tab rec = (Tab) record;
		// Overwrites all twelve text fields and the modified flag of the row found by idt and
		// idtb; the pair itself is never changed here.
		DAOStatement ds = DAOStatement.prepareStatement(new StringBuffer()
				.append("UPDATE ").append(AppDb.TABLE_TABBARS.getName()).append(" SET ")
				.append(" custom1 = ? ").append(",custom10 = ? ")
				.append(",custom2 = ? ").append(",custom3 = ? ")
				.append(",custom4 = ? ").append(",custom5 = ? ")
				.append(",custom6 = ? ").append(",custom7 = ? ")
				.append(",custom8 = ? ").append(",custom9 = ? ")
				.append(",img = ? ").append(",tabname = ? ")
				.append(",modified = ? ")
				.append(" WHERE ").append(" idt = ? ")
				.append(" AND idtb = ? ") 
				.toString());
		ds.setString(1, rec.getCustom1());
		ds.setString(2, rec.getCustom10());
		ds.setString(3, rec.getCustom2());
		ds.setString(4, rec.getCustom3());
		ds.setString(5, rec.getCustom4());
		ds.setString(6, rec.getCustom5());
		ds.setString(7, rec.getCustom6());
		ds.setString(8, rec.getCustom7());
		ds.setString(9, rec.getCustom8());
		ds.setString(10, rec.getCustom9());
		ds.setString(11, rec.getImg());
		ds.setString(12, rec.getTabname());
		// The modified flag takes position 13, which pushes the key pair to 14 and 15 after the
		// SET values, the reverse of insertRecord where the key precedes the flag.
		ds.setInt(13, setFlagModified ? 1:0);
		ds.setInt(14, rec.getIdt());
		ds.setInt(15, rec.getIdtb());
		return this.executeUpdateSQL(ds);
	}

	@Override
	public int deleteRecord(Object record) throws Exception {
		Tab rec = (Tab) record;
		DAOStatement ds = DAOStatement.prepareStatement(new StringBuffer()
				.append("DELETE FROM ").append(AppDb.TABLE_TABBARS.getName())
				.append(" WHERE idt= ? AND idtb= ? ")
				.toString());
		// Only the record's idt and idtb are read; its text fields play no part in the delete.
		ds.setInt(1, rec.getIdt());
		ds.setInt(2, rec.getIdtb());
		return this.executeUpdateSQL(ds);
	}

	@Override
	protected StringBuilder getSqlStatementForMassiveInsertOrReplace() {
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		// With INSERT OR REPLACE, SQLite replaces a row that would violate a unique or primary key
		// constraint instead of failing; the fifteen placeholders must match
		// massiveInsertOrReplaceRecord.
		sb.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_TABBARS.getName())
		  .append(" (  ").append(AppDb.TABLE_TABBARS.getColumns()).append(" ) ")
		  .append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
		return sb;
	}
	
	/**
	 * Joins idt and idtb as decimal text with '|', e.g. idt 1 and idtb 23 give "1|23".
	 */
	protected Object getRecordKeyFromObject(Object record) throws Exception {
		Tab rec = (Tab) record;
		return (String.valueOf(rec.getIdt()) + "|" + String.valueOf(rec.getIdtb()));
	}
	
	@Override
	protected Object getRecordFromResultSet(DAOResultset drs) throws Exception {
		// Passes the fourteen columns in the same order the statements bind them; the modified
		// flag is not read back into the Tab.
		return new Tab(
				drs.getString("custom1"),
				drs.getString("custom10"),
				drs.getString("custom2"),
				drs.getString("custom3"),
				drs.getString("custom4"),
				drs.getString("custom5"),
				drs.getString("custom6"),
				drs.getString("custom7"),
				drs.getString("custom8"),
				drs.getString("custom9"),
				drs.getString("img"),
				drs.getString("tabname"),
				drs.getInt("idt"),
				drs.getInt("idtb"));
	}
	
}
