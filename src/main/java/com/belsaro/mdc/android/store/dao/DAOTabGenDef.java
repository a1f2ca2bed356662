/*
 * Reads and writes TabGenDef records in the table AppDb.TABLE_TABGENDEF describes, treating
 * tabname as the record's identity in reads, updates, deletes and the record key. Single rows go
 * through insertRecord, updateRecord and deleteRecord, each preparing its own statement. Bulk
 * loads call massiveInsertOrReplaceRecord against the statement the base class supplies. Writes
 * bind values by position in the order of AppDb.TABLE_TABGENDEF.getColumns(), while reads map
 * columns by name, so only the writes break when that column list changes.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.TabGenDef;

import java.util.List;

/**
 * Definitions of the generic tables (tabgen): one row per tabname with its description, flags
 * and the labels of its twenty values.
 */
class DAOTabGenDef extends ADAOMdc {

	DAOTabGenDef(AppDb appDb) {
		super(appDb.getSqliteDb(), AppDb.TABLE_TABGENDEF);
	}

	/**
	 * Filters on tabname, the same column that updateRecord, deleteRecord and
	 * getRecordKeyFromObject treat as the identity. The cast relies on executeOneQuerySQL
	 * returning what getRecordFromResultSet built.
	 */
	public TabGenDef getRecord(String tabname) throws Exception {
		DAOStatement stmt = DAOStatement.prepareStatement(
				"SELECT " + AppDb.TABLE_TABGENDEF.getColumns()
				+ " FROM  " + AppDb.TABLE_TABGENDEF.getName()
				+ " WHERE tabname= ? ");
		stmt.setString(1, tabname);
		return (TabGenDef) executeOneQuerySQL(stmt);
	}

	/**
	 * Has no WHERE and no ORDER BY, so it returns every definition as a raw List, in whatever
	 * order SQLite yields.
	 */
	@Override
	public List getRecord() throws Exception {
		DAOStatement stmt = DAOStatement.prepareStatement(
				"SELECT " + AppDb.TABLE_TABGENDEF.getColumns()
				+ " FROM  " + AppDb.TABLE_TABGENDEF.getName());
		return executeQuerySQL(stmt);
	}

	@Override
	public int insertRecord(Object objectModel, boolean setFlagModified) throws Exception {
		TabGenDef myRecord = (TabGenDef) objectModel;
		// Twenty-nine placeholders: 20 descval labels plus flag4, flag5, tabdesc and tabname as
		// strings, then flag1, flag2, flag3, idxvalkey and modified as ints, giving 20 + 4 + 5 =
		// 29. Adding a column means changing this count, the binds below and the bulk statement
		// together.
		DAOStatement stmt = DAOStatement.prepareStatement(
				"INSERT INTO " + AppDb.TABLE_TABGENDEF.getName()
				+ " ( " + AppDb.TABLE_TABGENDEF.getColumns() + " ) "
				+ " VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
		// Bound in the table's column order: the twenty labels, flag4, flag5, tabdesc, tabname,
		// the int flags, idxvalkey and modified.
		stmt.setString(1, myRecord.getDescVal01());
		stmt.setString(2, myRecord.getDescVal02());
		stmt.setString(3, myRecord.getDescVal03());
		stmt.setString(4, myRecord.getDescVal04());
		stmt.setString(5, myRecord.getDescVal05());
		stmt.setString(6, myRecord.getDescVal06());
		stmt.setString(7, myRecord.getDescVal07());
		stmt.setString(8, myRecord.getDescVal08());
		stmt.setString(9, myRecord.getDescVal09());
		stmt.setString(10, myRecord.getDescVal10());
		stmt.setString(11, myRecord.getDescVal11());
		stmt.setString(12, myRecord.getDescVal12());
		stmt.setString(13, myRecord.getDescVal13());
		stmt.setString(14, myRecord.getDescVal14());
		stmt.setString(15, myRecord.getDescVal15());
		stmt.setString(16, myRecord.getDescVal16());
		stmt.setString(17, myRecord.getDescVal17());
		stmt.setString(18, myRecord.getDescVal18());
		stmt.setString(19, myRecord.getDescVal19());
		stmt.setString(20, myRecord.getDescVal20());
		stmt.setString(21, myRecord.getFlag4());
		stmt.setString(22, myRecord.getFlag5());
		stmt.setString(23, myRecord.getTabDesc());
		stmt.setString(24, myRecord.getTabName());
		stmt.setInt(25, myRecord.getFlag1());
		stmt.setInt(26, myRecord.getFlag2());
		stmt.setInt(27, myRecord.getFlag3());
		stmt.setInt(28, myRecord.getIdxvalkey());
		// modified comes from the setFlagModified argument (1 for true, 0 for false) and never
		// from the record itself.
		stmt.setInt(29, setFlagModified ? 1 : 0);
		return executeUpdateSQL(stmt);
	}

	@Override
	public int massiveInsertOrReplaceRecord(Object objectModel, boolean setFlagModified) throws Exception {
		TabGenDef myRecord = (TabGenDef) objectModel;
		// getMassiveInsertOrReplaceStatement supplies the statement built from
		// getSqlStatementForMassiveInsertOrReplace, so these binds use the same 29 positions as
		// insertRecord.
		DAOStatement stmt = getMassiveInsertOrReplaceStatement();
		stmt.setString(1, myRecord.getDescVal01());
		stmt.setString(2, myRecord.getDescVal02());
		stmt.setString(3, myRecord.getDescVal03());
		stmt.setString(4, myRecord.getDescVal04());
		stmt.setString(5, myRecord.getDescVal05());
		stmt.setString(6, myRecord.getDescVal06());
		stmt.setString(7, myRecord.getDescVal07());
		stmt.setString(8, myRecord.getDescVal08());
		stmt.setString(9, myRecord.getDescVal09());
		stmt.setString(10, myRecord.getDescVal10());
		stmt.setString(11, myRecord.getDescVal11());
		stmt.setString(12, myRecord.getDescVal12());
		stmt.setString(13, myRecord.getDescVal13());
		stmt.setString(14, myRecord.getDescVal14());
		stmt.setString(15, myRecord.getDescVal15());
		stmt.setString(16, myRecord.getDescVal16());
		stmt.setString(17, myRecord.getDescVal17());
		stmt.setString(18, myRecord.getDescVal18());
		stmt.setString(19, myRecord.getDescVal19());
		stmt.setString(20, myRecord.getDescVal20());
		stmt.setString(21, myRecord.getFlag4());
		stmt.setString(22, myRecord.getFlag5());
		stmt.setString(23, myRecord.getTabDesc());
		stmt.setString(24, myRecord.getTabName());
		stmt.setInt(25, myRecord.getFlag1());
		stmt.setInt(26, myRecord.getFlag2());
		stmt.setInt(27, myRecord.getFlag3());
		stmt.setInt(28, myRecord.getIdxvalkey());
		stmt.setInt(29, setFlagModified ? 1 : 0);
		// Takes no statement argument: it runs the statement just bound above, so binding and
		// executing must stay in this order within one call.
		return executeMassiveInsertOrReplaceSQL();
	}

	@Override
	public int updateRecord(Object objectModel, boolean setFlagModified) throws Exception {
		TabGenDef myRecord = (TabGenDef) objectModel;
		// Rewrites every column except tabname, which moves to the WHERE clause as parameter 29. A
		// record whose tabname is not in the table changes no row.
		DAOStatement stmt = DAOStatement.prepareStatement(
				"UPDATE " + AppDb.TABLE_TABGENDEF.getName()
				+ " SET descval01 = ? ,descval02 = ? ,descval03 = ? ,descval04 = ? ,descval05 = ? ,descval06 = ? ,descval07 = ? ,descval08 = ? ,descval09 = ? ,descval10 = ? ,descval11 = ? ,descval12 = ? ,descval13 = ? ,descval14 = ? ,descval15 = ? ,descval16 = ? ,descval17 = ? ,descval18 = ? ,descval19 = ? ,descval20 = ? ,flag4 = ? ,flag5 = ? ,tabdesc = ? ,flag1 = ? ,flag2 = ? ,flag3 = ? ,idxvalkey = ?"
				+ ",modified = ? "
				+ " WHERE tabname = ? ");
		stmt.setString(1, myRecord.getDescVal01());
		stmt.setString(2, myRecord.getDescVal02());
		stmt.setString(3, myRecord.getDescVal03());
		stmt.setString(4, myRecord.getDescVal04());
		stmt.setString(5, myRecord.getDescVal05());
		stmt.setString(6, myRecord.getDescVal06());
		stmt.setString(7, myRecord.getDescVal07());
		stmt.setString(8, myRecord.getDescVal08());
		stmt.setString(9, myRecord.getDescVal09());
		stmt.setString(10, myRecord.getDescVal10());
		stmt.setString(11, myRecord.getDescVal11());
		stmt.setString(12, myRecord.getDescVal12());
		stmt.setString(13, myRecord.getDescVal13());
		stmt.setString(14, myRecord.getDescVal14());
		stmt.setString(15, myRecord.getDescVal15());
		stmt.setString(16, myRecord.getDescVal16());
		stmt.setString(17, myRecord.getDescVal17());
		stmt.setString(18, myRecord.getDescVal18());
		stmt.setString(19, myRecord.getDescVal19());
		stmt.setString(20, myRecord.getDescVal20());
		stmt.setString(21, myRecord.getFlag4());
		stmt.setString(22, myRecord.getFlag5());
		stmt.setString(23, myRecord.getTabDesc());
		// Positions from here are one lower than in insertRecord because tabname left the SET
		// list: flag1 is 24 here but 25 there, and modified is 28 instead of 29.
		stmt.setInt(24, myRecord.getFlag1());
		stmt.setInt(25, myRecord.getFlag2());
		stmt.setInt(26, myRecord.getFlag3());
		stmt.setInt(27, myRecord.getIdxvalkey());
		stmt.setInt(28, setFlagModified ? 1 : 0);
		stmt.setString(29, myRecord.getTabName());
		return executeUpdateSQL(stmt);
	}

	@Override
	public int deleteRecord(Object objectModel) throws Exception {
		// Only the record's tabname is read; every other field is ignored.
		TabGenDef myRecord = (TabGenDef) objectModel;
		DAOStatement stmt = DAOStatement.prepareStatement(
				"DELETE FROM " + AppDb.TABLE_TABGENDEF.getName()
				+ " WHERE tabname= ? ");
		stmt.setString(1, myRecord.getTabName());
		return executeUpdateSQL(stmt);
	}

	/**
	 * Uses the same column list and 29 placeholders as insertRecord. OR REPLACE makes SQLite
	 * delete a row that clashes on a unique key and insert the new one instead of failing.
	 */
	@Override
	protected StringBuilder getSqlStatementForMassiveInsertOrReplace() {
		StringBuilder sqlMassiveInsertStatement = new StringBuilder();
		sqlMassiveInsertStatement
				.append("INSERT OR REPLACE INTO ")
				.append(AppDb.TABLE_TABGENDEF.getName())
				.append(" (  ")
				.append(AppDb.TABLE_TABGENDEF.getColumns())
				.append(" ) ")
				.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
		return sqlMassiveInsertStatement;
	}

	/**
	 * A definition's key is its tabname alone, the same column that the single-row read, update
	 * and delete match on.
	 */
	protected Object getRecordKeyFromObject(Object objectModel) {
		TabGenDef myRecord = (TabGenDef) objectModel;
		return myRecord.getTabName();
	}

	/**
	 * Columns are read by name, so the order getColumns produces matters only to the positional
	 * writes, not here.
	 */
	@Override
	protected Object getRecordFromResultSet(DAOResultset resultset) throws Exception {
		// Read by column name, in the order of the TabGenDef constructor.
		return new TabGenDef(
				resultset.getString("tabname")
				, resultset.getString("tabdesc")
				, resultset.getInt("flag1")
				, resultset.getInt("flag2")
				, resultset.getInt("flag3")
				, resultset.getString("flag4")
				, resultset.getString("flag5")
				, resultset.getInt("idxvalkey")
				, resultset.getString("descval01")
				, resultset.getString("descval02")
				, resultset.getString("descval03")
				, resultset.getString("descval04")
				, resultset.getString("descval05")
				, resultset.getString("descval06")
				, resultset.getString("descval07")
				, resultset.getString("descval08")
				, resultset.getString("descval09")
				, resultset.getString("descval10")
				, resultset.getString("descval11")
				, resultset.getString("descval12")
				, resultset.getString("descval13")
				, resultset.getString("descval14")
				, resultset.getString("descval15")
				, resultset.getString("descval16")
				, resultset.getString("descval17")
				, resultset.getString("descval18")
				, resultset.getString("descval19")
				, resultset.getString("descval20")
		);
	}
}
