/*
 * Reads and writes questionnaire rows in AppDb.TABLE_QUESTIONNAIRES of the SQLite database. It
 * turns Questionnaire objects into parameter-bound statements run by the inherited ADAOMdc
 * helpers, and turns rows back into objects. Rows are identified by the integer idq, which lookup,
 * update and delete match on. Besides fetching all rows, getEnabledQuestionnaire returns only
 * those whose enable column is 1, and every write also stores a modified flag as 1 or 0.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.Questionnaire;

import java.util.List;

class DAOQuestionnaires extends ADAOMdc {

    DAOQuestionnaires(AppDb appDb) {
		super(appDb.getSqliteDb(), AppDb.TABLE_QUESTIONNAIRES);
	}

    /**
     * Selects by the integer idq and casts the single result of executeOneQuerySQL to
     * Questionnaire. Being protected, it can be called only from this package or from subclasses.
     */
    protected Questionnaire getRecord(int idq) throws Exception {
        DAOStatement sql = DAOStatement.prepareStatement(new StringBuilder().
                append("SELECT ").append(AppDb.TABLE_QUESTIONNAIRES.getColumns()).append(" FROM  ").
                append(AppDb.TABLE_QUESTIONNAIRES.getName()).append(" WHERE ").
                append("idq= ? ").toString());
        sql.setInt(1,idq);
        return (Questionnaire) executeOneQuerySQL(sql);
    }



    @Override
	protected List getRecord() throws Exception {
		// Fetches every questionnaire, enabled or not, with no ordering applied.
		DAOStatement sql = DAOStatement.prepareStatement(new StringBuilder().
                append("SELECT ").append(AppDb.TABLE_QUESTIONNAIRES.getColumns()).append(" FROM  ").
				append(AppDb.TABLE_QUESTIONNAIRES.getName()).toString());

		return executeQuerySQL(sql);
	}

	@Override
	public int insertRecord(Object objRecord, boolean modified) throws Exception {
		Questionnaire record = (Questionnaire)objRecord;		
		DAOStatement sql =DAOStatement.prepareStatement(new StringBuilder().
                append("INSERT INTO ").
                append(AppDb.TABLE_QUESTIONNAIRES.getName()).
                append(" ( ").
                append(AppDb.TABLE_QUESTIONNAIRES.getColumns()).
                append(" )  ").
                append("VALUES ( ?,?,?,?,? ) ").toString());

					// The five positional values must follow getColumns() in order: description,
					// lang, enable, idq and modified. getDesc() feeds the column that updateRecord
					// names descrizione.
					sql.setString(1,record.getDesc());
					sql.setString(2,record.getLang());
					sql.setInt(3,record.getEnabled());
					sql.setInt(4,record.getIdq());
					sql.setInt(5,modified ? 1 : 0);
		return executeUpdateSQL(sql);
	}

	@Override
	public int updateRecord(Object objRecord, boolean modified) throws Exception {
		Questionnaire record = (Questionnaire)objRecord;
		// idq is only matched in WHERE and never set, so a questionnaire keeps its id. It is bound
		// last, at position 5, after the four SET values.
		DAOStatement sql =DAOStatement.prepareStatement(new StringBuilder().
                append("UPDATE ").
                append(AppDb.TABLE_QUESTIONNAIRES.getName()).
                append(" SET  descrizione = ? ,lang = ? ,enable = ? ,modified = ?  ").
                append("WHERE  idq = ? ").toString());

					sql.setString(1,record.getDesc());
					sql.setString(2,record.getLang());
					sql.setInt(3,record.getEnabled());					
					sql.setInt(4,modified ? 1 : 0);
					sql.setInt(5,record.getIdq());
		return executeUpdateSQL(sql);
	}

	@Override
	public int deleteRecord(Object objRecord) throws Exception {
		Questionnaire record = (Questionnaire)objRecord;		
		DAOStatement sql =DAOStatement.prepareStatement(new StringBuilder().
                append("DELETE FROM ").
                append(AppDb.TABLE_QUESTIONNAIRES.getName()).
                append(" WHERE idq= ? ").toString());

					// Only the passed object's idq is used to pick the row.
					sql.setInt(1,record.getIdq());
		return executeUpdateSQL(sql);
	}

	@Override
	public int massiveInsertOrReplaceRecord(Object objRecord, boolean modified) throws Exception {
		Questionnaire record = (Questionnaire)objRecord;
		// Binds the same five positions as insertRecord onto the statement from
		// getMassiveInsertOrReplaceStatement() instead of preparing a new one.
		DAOStatement sql = getMassiveInsertOrReplaceStatement();

					sql.setString(1, record.getDesc());
					sql.setString(2, record.getLang());
					sql.setInt(3, record.getEnabled());
					sql.setInt(4, record.getIdq());
					sql.setInt(5, modified ? 1 : 0);
		return executeMassiveInsertOrReplaceSQL();
	}

	/**
	 * Filters on enable = 1 exactly, so any other stored value, such as 0 or 2, leaves a
	 * questionnaire out.
	 */
	protected List getEnabledQuestionnaire() throws Exception {
        DAOStatement sql = DAOStatement.prepareStatement(new StringBuilder().
                append("SELECT ").append(AppDb.TABLE_QUESTIONNAIRES.getColumns()).append(" FROM  ").
                append(AppDb.TABLE_QUESTIONNAIRES.getName()).append(" WHERE enable = 1").toString());

        return executeQuerySQL(sql);
    }
    

	@Override
	protected Object getRecordFromResultSet(DAOResultset rs) throws Exception {
		// Reads columns by name. idq comes first in the constructor although it is fourth on
		// insert, and modified is not read back.
		return new Questionnaire
                (rs.getInt("idq"),rs.getString("descrizione"),rs.getString("lang"),rs.getInt("enable"));
	}

	@Override
	protected StringBuilder getSqlStatementForMassiveInsertOrReplace() {
		StringBuilder sSql = new StringBuilder();
		sSql.setLength(0);
		// With INSERT OR REPLACE, SQLite replaces a row that clashes on a unique or primary key
		// instead of failing.
		sSql.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_QUESTIONNAIRES.getName()).
                append(" ( ").append(AppDb.TABLE_QUESTIONNAIRES.getColumns()).append(" ) ").
                append(" VALUES ( ?,?,?,?,? ) ");
		return sSql;
	}

}
