/*
 * Maps rows of AppDb.TABLE_QUESTIONNAIRESGROUPS, keyed by idqg, to QuestionnairesGroups objects
 * and back. Each write binds five text fields, including the questionnaire id list held as one
 * string, three integer flags, the key and a 1/0 modified flag by position. Single writes prepare
 * their own statements, while bulk loading fills the statement the base class builds from
 * getSqlStatementForMassiveInsertOrReplace. getRecordKeyFromObject gives the key as text.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.QuestionnairesGroups;

import java.util.List;

class DAOQuestionnairesGroups extends ADAOMdc {

	DAOQuestionnairesGroups(AppDb dbManager) {
		super(dbManager.getSqliteDb(), AppDb.TABLE_QUESTIONNAIRESGROUPS);		
	}

	/**
	 * Fetches the group whose idqg is bound to the single placeholder.
	 */
	public QuestionnairesGroups getRecord(int idqg) throws Exception{
		 DAOStatement DAOStatementGet = DAOStatement.prepareStatement(
							"SELECT " + AppDb.TABLE_QUESTIONNAIRESGROUPS.getColumns() 
					+ " FROM  " + AppDb.TABLE_QUESTIONNAIRESGROUPS.getName() 
					+ " WHERE idqg= ? "
					) ;
        
		 DAOStatementGet.setInt(1, idqg);
		
	
		return (QuestionnairesGroups) executeOneQuerySQL(DAOStatementGet);
	}

	@Override
	public List getRecord() throws Exception {
		 // Returns every group row, with no filter and no ordering.
		 DAOStatement DAOStatementGet = DAOStatement.prepareStatement(
							"SELECT " + AppDb.TABLE_QUESTIONNAIRESGROUPS.getColumns() 
					+ " FROM  " + AppDb.TABLE_QUESTIONNAIRESGROUPS.getName() 
					) ;

		return executeQuerySQL(DAOStatementGet);
	}

	@Override
	public int insertRecord(Object objectModel, boolean setFlagModified) throws Exception {
        QuestionnairesGroups myFile = (QuestionnairesGroups) objectModel;
        // Ten placeholders hold nine model values plus the flag, bound by position, so the
        // getColumns() order must match the bindings below.
        DAOStatement DAOStatementInsert = DAOStatement.prepareStatement(
                	"INSERT INTO "+ AppDb.TABLE_QUESTIONNAIRESGROUPS.getName()
                + " ( "   + AppDb.TABLE_QUESTIONNAIRESGROUPS.getColumns() +" ) "
                + " VALUES ( ?,?,?,?,?,?,?,?,?,? ) ");

		DAOStatementInsert.setString(1, myFile.getDescrizione());
			DAOStatementInsert.setString(2, myFile.getFlag4());
			DAOStatementInsert.setString(3, myFile.getFlag5());
			// The idqlist column holds the value of getIdqStringList as a single text value, and
			// it is read back with getString("idqlist").
			DAOStatementInsert.setString(4, myFile.getIdqStringList());
			DAOStatementInsert.setString(5, myFile.getImg());
			DAOStatementInsert.setInt(6, myFile.getFlag1());
			DAOStatementInsert.setInt(7, myFile.getFlag2());
			DAOStatementInsert.setInt(8, myFile.getFlag3());
			DAOStatementInsert.setInt(9, myFile.getIdqg());

			// Stores 1 when setFlagModified is true, otherwise 0.
			DAOStatementInsert.setInt(10, setFlagModified?1:0);
        
        return executeUpdateSQL(DAOStatementInsert);
	}

	@Override
	public int massiveInsertOrReplaceRecord(Object objectModel, boolean setFlagModified) throws Exception {
        QuestionnairesGroups myFile = (QuestionnairesGroups) objectModel;
        // Binds into the statement kept by the base class, so rows loaded one after another reuse
        // one prepared statement.
        DAOStatement DAOStatementInsert = getMassiveInsertOrReplaceStatement();
	
		DAOStatementInsert.setString(1, myFile.getDescrizione());
			DAOStatementInsert.setString(2, myFile.getFlag4());
			DAOStatementInsert.setString(3, myFile.getFlag5());
			DAOStatementInsert.setString(4, myFile.getIdqStringList());
			DAOStatementInsert.setString(5, myFile.getImg());
			DAOStatementInsert.setInt(6, myFile.getFlag1());
			DAOStatementInsert.setInt(7, myFile.getFlag2());
			DAOStatementInsert.setInt(8, myFile.getFlag3());
			DAOStatementInsert.setInt(9, myFile.getIdqg());

			DAOStatementInsert.setInt(10, setFlagModified?1:0);
        
        return executeMassiveInsertOrReplaceSQL();
	}

	@Override
	public int updateRecord(Object objectModel, boolean setFlagModified) throws Exception {
        QuestionnairesGroups myFile = (QuestionnairesGroups) objectModel;
        // Binding order follows the text: the eight SET fields, then modified at 9 and idqg at 10
        // from the WHERE clause.
        DAOStatement DAOStatementInsert = DAOStatement.prepareStatement(
                		"UPDATE "+ AppDb.TABLE_QUESTIONNAIRESGROUPS.getName()
                    + " SET  descrizione = ? "
                    + ",flag4 = ? "
                    + ",flag5 = ? "
                    + ",idqlist = ? "
                    + ",img = ? "
                    + ",flag1 = ? "
                    + ",flag2 = ? "
                    + ",flag3 = ? "
                    + ",modified = ? "
                + " WHERE  idqg = ? "
					);
        
        	DAOStatementInsert.setString(1, myFile.getDescrizione());
			DAOStatementInsert.setString(2, myFile.getFlag4());
			DAOStatementInsert.setString(3, myFile.getFlag5());
			DAOStatementInsert.setString(4, myFile.getIdqStringList());
			DAOStatementInsert.setString(5, myFile.getImg());
			DAOStatementInsert.setInt(6, myFile.getFlag1());
			DAOStatementInsert.setInt(7, myFile.getFlag2());
			DAOStatementInsert.setInt(8, myFile.getFlag3());
			DAOStatementInsert.setInt(9, setFlagModified?1:0);
			DAOStatementInsert.setInt(10, myFile.getIdqg());
        
        return executeUpdateSQL(DAOStatementInsert);
	}

	@Override
	public int deleteRecord(Object objectModel) throws Exception {
        QuestionnairesGroups myFile = (QuestionnairesGroups) objectModel;
        // Deletes by idqg alone; the other fields of the passed object are not read.
        DAOStatement DAOStatementDelete = DAOStatement.prepareStatement(
        		"DELETE FROM " + AppDb.TABLE_QUESTIONNAIRESGROUPS.getName()
        		+ " WHERE idqg= ? "
				);
				DAOStatementDelete.setInt(1, myFile.getIdqg());

		
		return executeUpdateSQL(DAOStatementDelete);
	}

	@Override
	protected StringBuilder getSqlStatementForMassiveInsertOrReplace() {
		StringBuilder sqlMassiveInsertStatement = new StringBuilder();
		sqlMassiveInsertStatement
				.setLength(0);
		// INSERT OR REPLACE lets a bulk load overwrite a group that already has the same idqg if
		// that column is a unique or primary key, instead of failing.
		sqlMassiveInsertStatement
				.append("INSERT OR REPLACE INTO ")
				.append(AppDb.TABLE_QUESTIONNAIRESGROUPS.getName())
				.append(" (  ")
				.append(AppDb.TABLE_QUESTIONNAIRESGROUPS.getColumns())
				.append(" ) ")
				.append(" VALUES ( ?,?,?,?,?,?,?,?,?,? ) ");
		return sqlMassiveInsertStatement;
	}	

	/**
	 * The key is idqg as decimal text, for example idqg 12 gives "12".
	 */
	protected Object getRecordKeyFromObject(Object objectModel) {
        QuestionnairesGroups myFile = (QuestionnairesGroups) objectModel;
		return String.valueOf(myFile.getIdqg()) ;
	}
	
	@Override
	protected Object getRecordFromResultSet(DAOResultset resultset) throws Exception {
		// Values are read by column name and passed in the constructor's order: descrizione,
		// flag4, flag5, idqlist, img, flag1, flag2, flag3, idqg.
		Object objectModel = new QuestionnairesGroups(
			  resultset.getString("descrizione")
			, resultset.getString("flag4")
			, resultset.getString("flag5")
			, resultset.getString("idqlist")
			, resultset.getString("img")
			, resultset.getInt("flag1")
			, resultset.getInt("flag2")
			, resultset.getInt("flag3")
			, resultset.getInt("idqg")			
		);					
		return objectModel;
	}
}
