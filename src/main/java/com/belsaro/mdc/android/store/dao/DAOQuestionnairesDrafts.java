/*
 * Maps questionnaire draft rows between the SQLite table AppDb.TABLE_QUESTIONNAIRESDRAFTS and
 * QuestionnaireDraft objects, keyed by the pair iddr and idq. Reads build a prepared statement and
 * hand it to the inherited query helpers, which turn each row into an object through
 * getRecordFromResultSet. Writes bind the twelve text fields, the two keys and a 1/0 modified flag
 * by position, so every placeholder list depends on the column order of the table's getColumns().
 * Bulk loading fills a statement that the base class builds from
 * getSqlStatementForMassiveInsertOrReplace and then runs through executeMassiveInsertOrReplaceSQL.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.QuestionnaireDraft;

import java.util.List;

/**
 * The constructor is package-private, so instances can only be created from this package, and it
 * takes its connection from the given AppDb.
 */
class DAOQuestionnairesDrafts extends ADAOMdc {

	DAOQuestionnairesDrafts(AppDb dbManager) {
		super(dbManager.getSqliteDb(), AppDb.TABLE_QUESTIONNAIRESDRAFTS);		
	}

	/**
	 * Looks up one draft by both key parts; iddr binds to placeholder 1 and idq to placeholder 2,
	 * matching their order in the WHERE clause.
	 */
	public QuestionnaireDraft getRecord(int iddr, int idq) throws Exception{
		 DAOStatement DAOStatementGet = DAOStatement.prepareStatement(
							"SELECT " + AppDb.TABLE_QUESTIONNAIRESDRAFTS.getColumns() 
					+ " FROM  " + AppDb.TABLE_QUESTIONNAIRESDRAFTS.getName() 
					+ " WHERE iddr= ? "
				+ "AND idq= ? "
					) ;
        
		 DAOStatementGet.setInt(1, iddr);
		 DAOStatementGet.setInt(2, idq);
		
	
		return (QuestionnaireDraft) executeOneQuerySQL(DAOStatementGet);
	}

	@Override
	public List getRecord() throws Exception {
		 DAOStatement DAOStatementGet = DAOStatement.prepareStatement(
							"SELECT " + AppDb.TABLE_QUESTIONNAIRESDRAFTS.getColumns() 
					+ " FROM  " + AppDb.TABLE_QUESTIONNAIRESDRAFTS.getName() 
					) ;

		return executeQuerySQL(DAOStatementGet);
	}

	@Override
	public int insertRecord(Object objectModel, boolean setFlagModified) throws Exception {
        QuestionnaireDraft myFile = (QuestionnaireDraft) objectModel;
        // The fifteen placeholders are the fourteen model fields plus the modified flag, and they
        // are filled by position, so the getColumns() order must match the binding order below.
        DAOStatement DAOStatementInsert = DAOStatement.prepareStatement(
                	"INSERT INTO "+ AppDb.TABLE_QUESTIONNAIRESDRAFTS.getName()
                + " ( "   + AppDb.TABLE_QUESTIONNAIRESDRAFTS.getColumns() +" ) "
                + " VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");

		// custom10 is bound second, right after custom1, so positions follow text order of the
		// names rather than numeric order; keep this in step with the column list when adding a
		// field.
		DAOStatementInsert.setString(1, myFile.getCustom1());
			DAOStatementInsert.setString(2, myFile.getCustom10());
			DAOStatementInsert.setString(3, myFile.getCustom2());
			DAOStatementInsert.setString(4, myFile.getCustom3());
			DAOStatementInsert.setString(5, myFile.getCustom4());
			DAOStatementInsert.setString(6, myFile.getCustom5());
			DAOStatementInsert.setString(7, myFile.getCustom6());
			DAOStatementInsert.setString(8, myFile.getCustom7());
			DAOStatementInsert.setString(9, myFile.getCustom8());
			DAOStatementInsert.setString(10, myFile.getCustom9());
			DAOStatementInsert.setString(11, myFile.getDatetime());
			DAOStatementInsert.setString(12, myFile.getDescrizione());
			DAOStatementInsert.setInt(13, myFile.getIddr());
			DAOStatementInsert.setInt(14, myFile.getIdq());

			// The flag is stored as an integer, 1 when setFlagModified is true and 0 otherwise, in
			// the last position.
			DAOStatementInsert.setInt(15, setFlagModified?1:0);
        
        return executeUpdateSQL(DAOStatementInsert);
	}

	@Override
	public int massiveInsertOrReplaceRecord(Object objectModel, boolean setFlagModified) throws Exception {
        QuestionnaireDraft myFile = (QuestionnaireDraft) objectModel;
        // Uses the statement held by the base class instead of preparing a new one for each row,
        // which is what lets many rows be loaded in one pass.
        DAOStatement DAOStatementInsert = getMassiveInsertOrReplaceStatement();
	
		DAOStatementInsert.setString(1, myFile.getCustom1());
			DAOStatementInsert.setString(2, myFile.getCustom10());
			DAOStatementInsert.setString(3, myFile.getCustom2());
			DAOStatementInsert.setString(4, myFile.getCustom3());
			DAOStatementInsert.setString(5, myFile.getCustom4());
			DAOStatementInsert.setString(6, myFile.getCustom5());
			DAOStatementInsert.setString(7, myFile.getCustom6());
			DAOStatementInsert.setString(8, myFile.getCustom7());
			DAOStatementInsert.setString(9, myFile.getCustom8());
			DAOStatementInsert.setString(10, myFile.getCustom9());
			DAOStatementInsert.setString(11, myFile.getDatetime());
			DAOStatementInsert.setString(12, myFile.getDescrizione());
			DAOStatementInsert.setInt(13, myFile.getIddr());
			DAOStatementInsert.setInt(14, myFile.getIdq());

			DAOStatementInsert.setInt(15, setFlagModified?1:0);
        
        // No statement is passed here, so this call relies on the base class still holding the
        // statement that was just bound.
        return executeMassiveInsertOrReplaceSQL();
	}

	@Override
	public int updateRecord(Object objectModel, boolean setFlagModified) throws Exception {
        QuestionnaireDraft myFile = (QuestionnaireDraft) objectModel;
        // Placeholders are numbered in the order they appear in the text: the twelve SET fields,
        // then modified, then iddr and idq in the WHERE clause.
        DAOStatement DAOStatementInsert = DAOStatement.prepareStatement(
                		"UPDATE "+ AppDb.TABLE_QUESTIONNAIRESDRAFTS.getName()
                    + " SET  custom1 = ? "
                    + ",custom10 = ? "
                    + ",custom2 = ? "
                    + ",custom3 = ? "
                    + ",custom4 = ? "
                    + ",custom5 = ? "
                    + ",custom6 = ? "
                    + ",custom7 = ? "
                    + ",custom8 = ? "
                    + ",custom9 = ? "
                    + ",datetime = ? "
                    + ",descrizione = ? "
                    + ",modified = ? "
                + " WHERE  iddr = ? "
					 + "AND idq = ? "
					);
        
        	DAOStatementInsert.setString(1, myFile.getCustom1());
			DAOStatementInsert.setString(2, myFile.getCustom10());
			DAOStatementInsert.setString(3, myFile.getCustom2());
			DAOStatementInsert.setString(4, myFile.getCustom3());
			DAOStatementInsert.setString(5, myFile.getCustom4());
			DAOStatementInsert.setString(6, myFile.getCustom5());
			DAOStatementInsert.setString(7, myFile.getCustom6());
			DAOStatementInsert.setString(8, myFile.getCustom7());
			DAOStatementInsert.setString(9, myFile.getCustom8());
			DAOStatementInsert.setString(10, myFile.getCustom9());
			DAOStatementInsert.setString(11, myFile.getDatetime());
			DAOStatementInsert.setString(12, myFile.getDescrizione());
			// modified takes position 13 here, before the keys, unlike the insert where it comes
			// last.
			DAOStatementInsert.setInt(13, setFlagModified?1:0);
			DAOStatementInsert.setInt(14, myFile.getIddr());
			DAOStatementInsert.setInt(15, myFile.getIdq());
        
        return executeUpdateSQL(DAOStatementInsert);
	}

	@Override
	public int deleteRecord(Object objectModel) throws Exception {
        QuestionnaireDraft myFile = (QuestionnaireDraft) objectModel;
        // Only rows matching both iddr and idq are removed; the other fields of the passed object
        // are ignored.
        DAOStatement DAOStatementDelete = DAOStatement.prepareStatement(
        		"DELETE FROM " + AppDb.TABLE_QUESTIONNAIRESDRAFTS.getName()
        		+ " WHERE iddr= ? "
					+ "AND idq= ? "
				);
				DAOStatementDelete.setInt(1, myFile.getIddr());
			DAOStatementDelete.setInt(2, myFile.getIdq());

		
		return executeUpdateSQL(DAOStatementDelete);
	}

	@Override
	protected StringBuilder getSqlStatementForMassiveInsertOrReplace() {
		StringBuilder sqlMassiveInsertStatement = new StringBuilder();
		sqlMassiveInsertStatement
				.setLength(0);
		// INSERT OR REPLACE makes SQLite delete any row that conflicts on a unique or primary key
		// before inserting, so reloading the same draft replaces it instead of failing.
		sqlMassiveInsertStatement
				.append("INSERT OR REPLACE INTO ")
				.append(AppDb.TABLE_QUESTIONNAIRESDRAFTS.getName())
				.append(" (  ")
				.append(AppDb.TABLE_QUESTIONNAIRESDRAFTS.getColumns())
				.append(" ) ")
				.append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
		return sqlMassiveInsertStatement;
	}	

	protected Object getRecordKeyFromObject(Object objectModel) {
        QuestionnaireDraft myFile = (QuestionnaireDraft) objectModel;
		// The key joins iddr and idq as decimal text separated by "|", e.g. iddr 4 and idq 17
		// give "4|17".
		return String.valueOf(myFile.getIddr()) + "|" + String.valueOf(myFile.getIdq()) ;
	}
	
	@Override
	protected Object getRecordFromResultSet(DAOResultset resultset) throws Exception {
		// Columns are read by name, so this does not depend on the getColumns() order, but the
		// constructor arguments must follow QuestionnaireDraft's parameter order: the ten customs,
		// datetime, descrizione, iddr, idq.
		Object objectModel = new QuestionnaireDraft(
			  resultset.getString("custom1")
			, resultset.getString("custom10")
			, resultset.getString("custom2")
			, resultset.getString("custom3")
			, resultset.getString("custom4")
			, resultset.getString("custom5")
			, resultset.getString("custom6")
			, resultset.getString("custom7")
			, resultset.getString("custom8")
			, resultset.getString("custom9")
			, resultset.getString("datetime")
			, resultset.getString("descrizione")
			, resultset.getInt("iddr")
			, resultset.getInt("idq")			
		);					
		return objectModel;
	}
}
