/*
 * Maps rows of AppDb.TABLE_QUESTIONNAIRESEXT, keyed only by idq, to QuestionnaireExt objects and
 * back. Writes bind three text fields, three integer fields, the key and a 1/0 modified flag by
 * position through prepared statements. The same bindings serve the single insert and the bulk
 * INSERT OR REPLACE path, and reads build objects by column name in getRecordFromResultSet.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.QuestionnaireExt;

import java.util.List;

/**
 * The class is public but its constructor is package-private, so other packages can use an
 * instance without creating one.
 */
public class DAOQuestionnairesExt extends ADAOMdc {

	DAOQuestionnairesExt(AppDb dbManager) {
		super(dbManager.getSqliteDb(), AppDb.TABLE_QUESTIONNAIRESEXT);		
	}

	/**
	 * Fetches the single row for idq, which is bound to the only placeholder.
	 */
	public QuestionnaireExt getRecord(int idq) throws Exception{
		 DAOStatement DAOStatementGet = DAOStatement.prepareStatement(
							"SELECT " + AppDb.TABLE_QUESTIONNAIRESEXT.getColumns() 
					+ " FROM  " + AppDb.TABLE_QUESTIONNAIRESEXT.getName() 
					+ " WHERE idq= ? "
					) ;
        
		 DAOStatementGet.setInt(1, idq);
		
	
		return (QuestionnaireExt) executeOneQuerySQL(DAOStatementGet);
	}

	@Override
	public List getRecord() throws Exception {
		 // Returns every row, unfiltered and unordered.
		 DAOStatement DAOStatementGet = DAOStatement.prepareStatement(
							"SELECT " + AppDb.TABLE_QUESTIONNAIRESEXT.getColumns() 
					+ " FROM  " + AppDb.TABLE_QUESTIONNAIRESEXT.getName() 
					) ;

		return executeQuerySQL(DAOStatementGet);
	}

	@Override
	public int insertRecord(Object objectModel, boolean setFlagModified) throws Exception {
        QuestionnaireExt myFile = (QuestionnaireExt) objectModel;
        // Eight placeholders cover seven model values plus the modified flag; the getColumns()
        // order must match the binding order below.
        DAOStatement DAOStatementInsert = DAOStatement.prepareStatement(
                	"INSERT INTO "+ AppDb.TABLE_QUESTIONNAIRESEXT.getName()
                + " ( "   + AppDb.TABLE_QUESTIONNAIRESEXT.getColumns() +" ) "
                + " VALUES ( ?,?,?,?,?,?,?,? ) ");

		// As the UPDATE shows, the getters named custom4 and custom5 fill the text columns flag4
		// and flag5, and custom1 to custom3 fill the integer columns flag1 to flag3.
		DAOStatementInsert.setString(1, myFile.getCustom4());
			DAOStatementInsert.setString(2, myFile.getCustom5());
			DAOStatementInsert.setString(3, myFile.getImg());
			DAOStatementInsert.setInt(4, myFile.getCustom1());
			DAOStatementInsert.setInt(5, myFile.getCustom2());
			DAOStatementInsert.setInt(6, myFile.getCustom3());
			DAOStatementInsert.setInt(7, myFile.getIdq());

			DAOStatementInsert.setInt(8, setFlagModified?1:0);
        
        return executeUpdateSQL(DAOStatementInsert);
	}

	@Override
	public int updateRecord(Object objectModel, boolean setFlagModified) throws Exception {
        QuestionnaireExt myFile = (QuestionnaireExt) objectModel;
        // Placeholder order is flag4, flag5, img, flag1, flag2, flag3, modified, and then idq from
        // the WHERE clause.
        DAOStatement DAOStatementInsert = DAOStatement.prepareStatement(
                		"UPDATE "+ AppDb.TABLE_QUESTIONNAIRESEXT.getName()
                    + " SET  flag4 = ? "
                    + ",flag5 = ? "
                    + ",img = ? "
                    + ",flag1 = ? "
                    + ",flag2 = ? "
                    + ",flag3 = ? "
                    + ",modified = ? "
                + " WHERE  idq = ? "
					);
        
        	DAOStatementInsert.setString(1, myFile.getCustom4());
			DAOStatementInsert.setString(2, myFile.getCustom5());
			DAOStatementInsert.setString(3, myFile.getImg());
			DAOStatementInsert.setInt(4, myFile.getCustom1());
			DAOStatementInsert.setInt(5, myFile.getCustom2());
			DAOStatementInsert.setInt(6, myFile.getCustom3());
			// The flag comes before the key here, while in the insert the key comes before the
			// flag.
			DAOStatementInsert.setInt(7, setFlagModified?1:0);
			DAOStatementInsert.setInt(8, myFile.getIdq());
        
        return executeUpdateSQL(DAOStatementInsert);
	}

	@Override
	public int deleteRecord(Object objectModel) throws Exception {
        QuestionnaireExt myFile = (QuestionnaireExt) objectModel;
        // Only idq is used to pick the row; the other fields of the passed object are not read.
        DAOStatement DAOStatementDelete = DAOStatement.prepareStatement(
        		"DELETE FROM " + AppDb.TABLE_QUESTIONNAIRESEXT.getName()
        		+ " WHERE idq= ? "
				);
				DAOStatementDelete.setInt(1, myFile.getIdq());

		
		return executeUpdateSQL(DAOStatementDelete);
	}

	@Override
	public int massiveInsertOrReplaceRecord(Object objectModel, boolean setFlagModified) throws Exception {
        QuestionnaireExt myFile = (QuestionnaireExt) objectModel;
        // Fills the shared statement from the base class; executeMassiveInsertOrReplaceSQL then
        // runs it without taking it as an argument.
        DAOStatement DAOStatementInsert = getMassiveInsertOrReplaceStatement();
	
		DAOStatementInsert.setString(1, myFile.getCustom4());
			DAOStatementInsert.setString(2, myFile.getCustom5());
			DAOStatementInsert.setString(3, myFile.getImg());
			DAOStatementInsert.setInt(4, myFile.getCustom1());
			DAOStatementInsert.setInt(5, myFile.getCustom2());
			DAOStatementInsert.setInt(6, myFile.getCustom3());
			DAOStatementInsert.setInt(7, myFile.getIdq());

			DAOStatementInsert.setInt(8, setFlagModified?1:0);
        
        return executeMassiveInsertOrReplaceSQL();
	}
	@Override
	protected Object getRecordFromResultSet(DAOResultset resultset) throws Exception {
		// The constructor takes idq first, then img, the three integer flags and the two text
		// flags, an order different from the insert binding order, so keep both in step when
		// changing fields.
		Object objectModel = new QuestionnaireExt(
			  resultset.getInt("idq")
			, resultset.getString("img")
			, resultset.getInt("flag1")
			, resultset.getInt("flag2")
			, resultset.getInt("flag3")
			, resultset.getString("flag4")
			, resultset.getString("flag5")			
		);					
		return objectModel;
	}

	@Override
	protected StringBuilder getSqlStatementForMassiveInsertOrReplace() {
		StringBuilder sqlMassiveInsertStatement = new StringBuilder();
		sqlMassiveInsertStatement
				.setLength(0);
		// With INSERT OR REPLACE, a row whose idq already exists, if idq is a unique or primary
		// key, is replaced by the incoming values.
		sqlMassiveInsertStatement
				.append("INSERT OR REPLACE INTO ")
				.append(AppDb.TABLE_QUESTIONNAIRESEXT.getName())
				.append(" ( ")
				.append(AppDb.TABLE_QUESTIONNAIRESEXT.getColumns())
				.append(" ) ")
				.append(" VALUES ( ?,?,?,?,?,?,?,? ) ");
		return sqlMassiveInsertStatement;
	}	

}
