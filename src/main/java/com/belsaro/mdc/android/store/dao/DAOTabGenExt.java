/*
 * Reads and writes TabGenExt records in the table AppDb.TABLE_TABGENEXT describes, where a row is
 * picked by the triple tabname, reckey and idd. Lookups take either the full triple or just
 * tabname and idd. Writes go one row at a time through insert, update and delete, or in bulk
 * through the base class's INSERT OR REPLACE statement. Insert and bulk upsert bind positionally
 * in the column order of AppDb.TABLE_TABGENEXT, so that list and the binds here must change
 * together.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.TabGenExt;

import java.util.List;

/**
 * Extension values of the generic tables: a default value per tabname, reckey and question idd.
 */
class DAOTabGenExt extends ADAOMdc {

	DAOTabGenExt(AppDb appDb) {
		super(appDb.getSqliteDb(), AppDb.TABLE_TABGENEXT);
	}

	/**
	 * Matches on all three columns that updateRecord and deleteRecord use to pick a row.
	 */
	public TabGenExt getRecord(String tabname, String reckey, int idd) throws Exception {
		DAOStatement stmt = DAOStatement.prepareStatement(
				"SELECT " + AppDb.TABLE_TABGENEXT.getColumns()
				+ " FROM  " + AppDb.TABLE_TABGENEXT.getName()
				+ " WHERE tabname= ? AND reckey= ? AND idd= ? ");
		stmt.setString(1, tabname);
		stmt.setString(2, reckey);
		stmt.setInt(3, idd);
		return (TabGenExt) executeOneQuerySQL(stmt);
	}

	/**
	 * Drops reckey from the filter, so it can return several rows for one tabname and idd, as a
	 * raw List.
	 */
	public List getRecord(String tabname, int idd) throws Exception {
		DAOStatement stmt = DAOStatement.prepareStatement(
				"SELECT " + AppDb.TABLE_TABGENEXT.getColumns()
				+ " FROM  " + AppDb.TABLE_TABGENEXT.getName()
				+ " WHERE tabname= ? AND idd= ? ");
		stmt.setString(1, tabname);
		stmt.setInt(2, idd);
		return executeQuerySQL(stmt);
	}

	@Override
	public List getRecord() throws Exception {
		DAOStatement stmt = DAOStatement.prepareStatement(
				"SELECT " + AppDb.TABLE_TABGENEXT.getColumns()
				+ " FROM  " + AppDb.TABLE_TABGENEXT.getName());
		return executeQuerySQL(stmt);
	}

	@Override
	public int insertRecord(Object objectModel, boolean setFlagModified) throws Exception {
		TabGenExt myRecord = (TabGenExt) objectModel;
		// Ten placeholders: five string columns, three int flags, idd and modified. The model's
		// getKey value is stored in reckey at position 4.
		DAOStatement stmt = DAOStatement.prepareStatement(
				"INSERT INTO " + AppDb.TABLE_TABGENEXT.getName()
				+ " ( " + AppDb.TABLE_TABGENEXT.getColumns() + " ) "
				+ " VALUES ( ?,?,?,?,?,?,?,?,?,? ) ");
		// Bound in the table's column order: defvalue, flag4, flag5, reckey, tabname, the int
		// flags, idd and modified.
		stmt.setString(1, myRecord.getDefValue());
		stmt.setString(2, myRecord.getFlag4());
		stmt.setString(3, myRecord.getFlag5());
		stmt.setString(4, myRecord.getKey());
		stmt.setString(5, myRecord.getTabName());
		stmt.setInt(6, myRecord.getFlag1());
		stmt.setInt(7, myRecord.getFlag2());
		stmt.setInt(8, myRecord.getFlag3());
		stmt.setInt(9, myRecord.getIdd());
		stmt.setInt(10, setFlagModified ? 1 : 0);
		return executeUpdateSQL(stmt);
	}

	@Override
	public int massiveInsertOrReplaceRecord(Object objectModel, boolean setFlagModified) throws Exception {
		TabGenExt myRecord = (TabGenExt) objectModel;
		// Binds the same ten positions as insertRecord into the statement the base class supplies.
		// executeMassiveInsertOrReplaceSQL then runs that statement without being handed it.
		DAOStatement stmt = getMassiveInsertOrReplaceStatement();
		stmt.setString(1, myRecord.getDefValue());
		stmt.setString(2, myRecord.getFlag4());
		stmt.setString(3, myRecord.getFlag5());
		stmt.setString(4, myRecord.getKey());
		stmt.setString(5, myRecord.getTabName());
		stmt.setInt(6, myRecord.getFlag1());
		stmt.setInt(7, myRecord.getFlag2());
		stmt.setInt(8, myRecord.getFlag3());
		stmt.setInt(9, myRecord.getIdd());
		stmt.setInt(10, setFlagModified ? 1 : 0);
		return executeMassiveInsertOrReplaceSQL();
	}

	@Override
	public int updateRecord(Object objectModel, boolean setFlagModified) throws Exception {
		TabGenExt myRecord = (TabGenExt) objectModel;
		// Only defvalue, the flags and modified are rewritten. tabname, reckey and idd select the
		// row and cannot be changed here, so moving a value to another key needs a delete and an
		// insert.
		DAOStatement stmt = DAOStatement.prepareStatement(
				"UPDATE " + AppDb.TABLE_TABGENEXT.getName()
				+ " SET  defvalue = ? "
				+ ",flag4 = ? "
				+ ",flag5 = ? "
				+ ",flag1 = ? "
				+ ",flag2 = ? "
				+ ",flag3 = ? "
				+ ",modified = ? "
				+ " WHERE tabname = ? AND reckey = ? AND idd = ? ");
		stmt.setString(1, myRecord.getDefValue());
		stmt.setString(2, myRecord.getFlag4());
		stmt.setString(3, myRecord.getFlag5());
		stmt.setInt(4, myRecord.getFlag1());
		stmt.setInt(5, myRecord.getFlag2());
		stmt.setInt(6, myRecord.getFlag3());
		stmt.setInt(7, setFlagModified ? 1 : 0);
		// WHERE parameters 8 to 10 follow the clause order tabname, reckey, idd.
		stmt.setString(8, myRecord.getTabName());
		stmt.setString(9, myRecord.getKey());
		stmt.setInt(10, myRecord.getIdd());
		return executeUpdateSQL(stmt);
	}

	@Override
	public int deleteRecord(Object objectModel) throws Exception {
		TabGenExt myRecord = (TabGenExt) objectModel;
		// Deletes by the full triple, reading only tabname, key and idd from the record.
		DAOStatement stmt = DAOStatement.prepareStatement(
				"DELETE FROM " + AppDb.TABLE_TABGENEXT.getName()
				+ " WHERE tabname= ? AND reckey= ? AND idd= ? ");
		stmt.setString(1, myRecord.getTabName());
		stmt.setString(2, myRecord.getKey());
		stmt.setInt(3, myRecord.getIdd());
		return executeUpdateSQL(stmt);
	}

	@Override
	protected StringBuilder getSqlStatementForMassiveInsertOrReplace() {
		StringBuilder sqlMassiveInsertStatement = new StringBuilder();
		sqlMassiveInsertStatement
				.append("INSERT OR REPLACE INTO ")
				.append(AppDb.TABLE_TABGENEXT.getName())
				.append(" (  ")
				.append(AppDb.TABLE_TABGENEXT.getColumns())
				.append(" ) ")
				.append(" VALUES ( ?,?,?,?,?,?,?,?,?,? ) ");
		return sqlMassiveInsertStatement;
	}

	/**
	 * Joins the triple with a | into one string, so tabname T1, key A and idd 7 give T1|A|7. A
	 * null tabname or key becomes the text null.
	 */
	protected Object getRecordKeyFromObject(Object objectModel) {
		TabGenExt myRecord = (TabGenExt) objectModel;
		return myRecord.getTabName() + "|" + myRecord.getKey() + "|" + myRecord.getIdd();
	}

	/**
	 * Read by name, so the SELECT column order does not matter here.
	 */
	@Override
	protected Object getRecordFromResultSet(DAOResultset resultset) throws Exception {
		// Read by column name, in the order of the TabGenExt constructor.
		return new TabGenExt(
				resultset.getString("tabname")
				, resultset.getString("reckey")
				, resultset.getInt("idd")
				, resultset.getString("defvalue")
				, resultset.getInt("flag1")
				, resultset.getInt("flag2")
				, resultset.getInt("flag3")
				, resultset.getString("flag4")
				, resultset.getString("flag5")
		);
	}
}
