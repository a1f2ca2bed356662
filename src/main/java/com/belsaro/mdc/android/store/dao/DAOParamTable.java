/*
 * Maps ParamTable objects to rows of AppDb.TABLE_PARAMTABLE in the SQLite database, with every
 * statement built as parameter-bound SQL and run through the inherited ADAOMdc execute helpers. A
 * row is identified by the pair paramcategory and paramname. That pair drives lookup, update,
 * single-row delete and the record key, while deleteRecord(String) clears a whole category. Writes
 * bind five text custom fields, the key pair, paramvalue, three long and two double custom fields,
 * and a modified flag of 1 or 0.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.ParamTable;

import java.util.List;

class DAOParamTable extends ADAOMdc {

	DAOParamTable(AppDb appDb) {
		super(appDb.getSqliteDb(), AppDb.TABLE_PARAMTABLE);
	}

    /**
     * Both parts of the key must match with plain equality; no wildcard is applied to either the
     * category or the name.
     */
    public ParamTable getRecord(String paramcategory,String paramname) throws Exception {
        DAOStatement sql = DAOStatement.prepareStatement(new StringBuilder().
            append("SELECT ").append(AppDb.TABLE_PARAMTABLE.getColumns()).append(" FROM  ").
            append(AppDb.TABLE_PARAMTABLE.getName()).append(" WHERE ").
            append("paramcategory= ? ").
            append("AND paramname= ? ").toString());
        sql.setString(1,paramcategory);
        sql.setString(2,paramname);

        return (ParamTable) executeOneQuerySQL(sql);
    }



    @Override
	public List getRecord() throws Exception {
		// No ORDER BY is given, so callers must not rely on the order of the returned rows.
		DAOStatement sql = DAOStatement.prepareStatement(new StringBuilder().
                append("SELECT ").append(AppDb.TABLE_PARAMTABLE.getColumns()).append(" FROM  ").
				append(AppDb.TABLE_PARAMTABLE.getName()).toString());

		return executeQuerySQL(sql);
	}

	@Override
	public int insertRecord(Object objRecord, boolean modified) throws Exception {
		ParamTable record = (ParamTable)objRecord;		
		DAOStatement sql =DAOStatement.prepareStatement(new StringBuilder().
                append("INSERT INTO ").
                append(AppDb.TABLE_PARAMTABLE.getName()).
                append(" ( ").
                append(AppDb.TABLE_PARAMTABLE.getColumns()).
                append(" )  ").
                append("VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ").toString());

					// The fourteen placeholders are filled by position, so getColumns() must list
					// the columns in exactly this order. Note that position 12 takes custom10 and
					// position 13 takes custom9, the reverse of their numbering.
					sql.setString(1,record.getCustom1());
					sql.setString(2,record.getCustom2());
					sql.setString(3,record.getCustom3());
					sql.setString(4,record.getCustom4());
					sql.setString(5,record.getCustom5());
					sql.setString(6,record.getParamcategory());
					sql.setString(7,record.getParamname());
					sql.setString(8,record.getParamvalue());
					sql.setLong(9,record.getCustom6());
					sql.setLong(10,record.getCustom7());
					sql.setLong(11,record.getCustom8());
					sql.setDouble(12,record.getCustom10());
					sql.setDouble(13,record.getCustom9());
					// true is stored as 1 and false as 0.
					sql.setInt(14,modified ? 1 : 0);
		return executeUpdateSQL(sql);
	}

	@Override
	public int massiveInsertOrReplaceRecord(Object objRecord, boolean modified) throws Exception {
		ParamTable record = (ParamTable)objRecord;
		// Binds the same fourteen positions as insertRecord onto the statement from
		// getMassiveInsertOrReplaceStatement() rather than preparing a new one.
		DAOStatement sql = getMassiveInsertOrReplaceStatement();

					sql.setString(1, record.getCustom1());
					sql.setString(2, record.getCustom2());
					sql.setString(3, record.getCustom3());
					sql.setString(4, record.getCustom4());
					sql.setString(5, record.getCustom5());
					sql.setString(6, record.getParamcategory());
					sql.setString(7, record.getParamname());
					sql.setString(8, record.getParamvalue());
					sql.setLong(9, record.getCustom6());
					sql.setLong(10, record.getCustom7());
					sql.setLong(11, record.getCustom8());
					sql.setDouble(12, record.getCustom10());
					sql.setDouble(13, record.getCustom9());
					sql.setInt(14, modified ? 1 : 0);
		return executeMassiveInsertOrReplaceSQL();
	}


	@Override
	public int updateRecord(Object objRecord, boolean modified) throws Exception {
		ParamTable record = (ParamTable)objRecord;
		// The key pair appears only in WHERE, so an update never moves a row to another category
		// or name. The SET list also keeps custom10 before custom9, to match positions 10 and 11
		// below.
		DAOStatement sql =DAOStatement.prepareStatement(new StringBuilder().
                append("UPDATE ").
                append(AppDb.TABLE_PARAMTABLE.getName()).
                append(" SET  custom1 = ? ,custom2 = ? ,custom3 = ? ,custom4 = ? ,custom5 = ? ,paramvalue = ? ,custom6 = ? ,custom7 = ? ,custom8 = ? ,custom10 = ? ,custom9 = ? ,modified = ?  ").
                append("WHERE  paramcategory = ?  ").
                append("AND paramname = ? ").toString());

					sql.setString(1,record.getCustom1());
					sql.setString(2,record.getCustom2());
					sql.setString(3,record.getCustom3());					
					sql.setString(4,record.getCustom4());
					sql.setString(5,record.getCustom5());
					sql.setString(6,record.getParamvalue());
					sql.setLong(7,record.getCustom6());
					sql.setLong(8,record.getCustom7());
					sql.setLong(9,record.getCustom8());
					sql.setDouble(10,record.getCustom10());
					sql.setDouble(11,record.getCustom9());
					sql.setInt(12,modified ? 1 : 0);
					// The key is bound at 13 and 14 because its placeholders come after the twelve
					// in the SET list.
					sql.setString(13,record.getParamcategory());
					sql.setString(14,record.getParamname());
		return executeUpdateSQL(sql);
	}

	@Override
	public int deleteRecord(Object objRecord) throws Exception {
		ParamTable record = (ParamTable)objRecord;		
		// Both key columns must match, so only the single parameter named by the pair is removed.
		DAOStatement sql =DAOStatement.prepareStatement(new StringBuilder().
                append("DELETE FROM ").
                append(AppDb.TABLE_PARAMTABLE.getName()).
                append(" WHERE paramcategory= ? ").
                append("AND paramname= ? ").toString());

					sql.setString(1,record.getParamcategory());
					sql.setString(2,record.getParamname());
		return executeUpdateSQL(sql);
	}

    /**
     * Deletes every parameter in the given category whatever its name, and returns what
     * executeUpdateSQL reports for the statement.
     */
    public int deleteRecord(String paramCategory) throws Exception {
        DAOStatement sql =DAOStatement.prepareStatement(new StringBuilder().
                      append("DELETE FROM ").
                      append(AppDb.TABLE_PARAMTABLE.getName()).
                      append(" WHERE paramcategory= ? ").toString());
        sql.setString(1,paramCategory);
       return executeUpdateSQL(sql);
    }


    @Override
	protected StringBuilder getSqlStatementForMassiveInsertOrReplace() {
		StringBuilder sSql = new StringBuilder();
		sSql.setLength(0);
		// INSERT OR REPLACE makes SQLite overwrite a row that clashes on a unique or primary key
		// rather than fail, so loading the same parameters again replaces them.
		sSql.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_PARAMTABLE.getName()).
                append(" (  ").append(AppDb.TABLE_PARAMTABLE.getColumns()).append(" ) ").
                append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
		return sSql;
	}

	/**
	 * The key joins category and name with '|', so category "ab" with name "c" gives "ab|c".
	 */
	protected Object getRecordKeyFromObject(Object record) {
		
		ParamTable recordX = (ParamTable)record;
		return  recordX.getParamcategory() + "|" + recordX.getParamname();
		
	}
	
	@Override
	protected Object getRecordFromResultSet(DAOResultset rs) throws Exception {
		// Columns are read by name, so here it is the constructor's argument order that matters,
		// not the table's. custom10 is passed before custom9, mirroring how they are bound on
		// write, and modified is not read.
		return new ParamTable
                (rs.getString("custom1"),rs.getString("custom2"),rs.getString("custom3"),rs.getString("custom4"),rs.getString("custom5"),rs.getString("paramcategory"),rs.getString("paramname"),rs.getString("paramvalue"),rs.getLong("custom6"),rs.getLong("custom7"),rs.getLong("custom8"),rs.getDouble("custom10"),rs.getDouble("custom9"));
	}

}
