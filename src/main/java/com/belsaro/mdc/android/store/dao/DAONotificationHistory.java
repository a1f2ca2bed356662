/*
 * Stores and loads notification history rows in the SQLite table AppDb.TABLE_NOTIFICATIONHISTORY.
 * It turns NotificationHistory objects into parameter-bound statements run through the inherited
 * ADAOMdc execute helpers, and turns result rows back into objects. Rows are identified by their
 * dttime value, which single-row lookup, update, delete and the record key all match on. Each
 * write binds the record's fields by position plus a modified flag stored as 1 or 0, while
 * getRecordFromResultSet rebuilds objects without reading that flag back.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.NotificationHistory;

import java.util.List;

class DAONotificationHistory extends ADAOMdc {

	DAONotificationHistory(AppDb appDb) {
		super(appDb.getSqliteDb(), AppDb.TABLE_NOTIFICATIONHISTORY);
	}

    /**
     * Builds a SELECT of all listed columns filtered on dttime and casts what executeOneQuerySQL
     * returns to NotificationHistory. The dttime value is bound as a parameter rather than pasted
     * into the SQL text.
     */
    public NotificationHistory getRecord(String dttime) throws Exception {
        DAOStatement sql = DAOStatement.prepareStatement(new StringBuilder().
            append("SELECT ").append(AppDb.TABLE_NOTIFICATIONHISTORY.getColumns()).append(" FROM  ").
            append(AppDb.TABLE_NOTIFICATIONHISTORY.getName()).append(" WHERE ").
            append("dttime= ? ").toString());
        sql.setString(1,dttime);

        return (NotificationHistory) executeOneQuerySQL(sql);
    }



    @Override
	public List getRecord() throws Exception {
		DAOStatement sql = DAOStatement.prepareStatement(new StringBuilder().
                append("SELECT ").append(AppDb.TABLE_NOTIFICATIONHISTORY.getColumns()).append(" FROM  ").
				append(AppDb.TABLE_NOTIFICATIONHISTORY.getName()).append(" ORDER BY  dttime DESC").toString());

		return executeQuerySQL(sql);
	}

	@Override
	public int insertRecord(Object objRecord, boolean modified) throws Exception {
		NotificationHistory record = (NotificationHistory)objRecord;		
		DAOStatement sql =DAOStatement.prepareStatement(new StringBuilder().
                append("INSERT INTO ").
                append(AppDb.TABLE_NOTIFICATIONHISTORY.getName()).
                append(" ( ").
                append(AppDb.TABLE_NOTIFICATIONHISTORY.getColumns()).
                append(" )  ").
                append("VALUES ( ?,?,?,?,?,?,?,? ) ").toString());

					// The eight placeholders are filled by position, so getColumns() must list
					// custom1 to custom5, dttime, message and modified in exactly this order.
					// Adding a column means changing both that list and the count of question
					// marks above.
					sql.setString(1,record.getCustom1());
					sql.setString(2,record.getCustom2());
					sql.setString(3,record.getCustom3());
					sql.setString(4,record.getCustom4());
					sql.setString(5,record.getCustom5());
					sql.setString(6,record.getDttime());
					sql.setString(7,record.getMessage());
					// The boolean is stored as an integer: true becomes 1 and false becomes 0.
					sql.setInt(8,modified ? 1 : 0);
		return executeUpdateSQL(sql);
	}

	@Override
	public int massiveInsertOrReplaceRecord(Object objRecord, boolean modified) throws Exception {
		NotificationHistory record = (NotificationHistory)objRecord;
		// Reuses the statement from getMassiveInsertOrReplaceStatement() instead of preparing a
		// new one, and binds the same eight positions in the same order as insertRecord.
		DAOStatement sql = getMassiveInsertOrReplaceStatement();

					sql.setString(1, record.getCustom1());
					sql.setString(2, record.getCustom2());
					sql.setString(3, record.getCustom3());
					sql.setString(4, record.getCustom4());
					sql.setString(5, record.getCustom5());
					sql.setString(6, record.getDttime());
					sql.setString(7, record.getMessage());
					sql.setInt(8, modified ? 1 : 0);
		return executeMassiveInsertOrReplaceSQL();
	}


	@Override
	public int updateRecord(Object objRecord, boolean modified) throws Exception {
		NotificationHistory record = (NotificationHistory)objRecord;
		// dttime appears only in the WHERE clause, so an update never changes a row's key. If no
		// row has that dttime, the statement changes nothing.
		DAOStatement sql =DAOStatement.prepareStatement(new StringBuilder().
                append("UPDATE ").
                append(AppDb.TABLE_NOTIFICATIONHISTORY.getName()).
                append(" SET  custom1 = ? ,custom2 = ? ,custom3 = ? ,custom4 = ? ,custom5 = ? ,message = ? ,modified = ?  ").
                append("WHERE  dttime = ? ").toString());

					sql.setString(1,record.getCustom1());
					sql.setString(2,record.getCustom2());
					sql.setString(3,record.getCustom3());					
					sql.setString(4,record.getCustom4());
					sql.setString(5,record.getCustom5());
					sql.setString(6,record.getMessage());
					sql.setInt(7,modified ? 1 : 0);
					// Bind positions follow the order of the placeholders in the SQL text, so the
					// key comes eighth, after the seven SET values.
					sql.setString(8,record.getDttime());
		return executeUpdateSQL(sql);
	}

	@Override
	public int deleteRecord(Object objRecord) throws Exception {
		NotificationHistory record = (NotificationHistory)objRecord;		
		// Only the passed record's dttime is used; its other fields are ignored, and every row
		// with that dttime is removed.
		DAOStatement sql =DAOStatement.prepareStatement(new StringBuilder().
                append("DELETE FROM ").
                append(AppDb.TABLE_NOTIFICATIONHISTORY.getName()).
                append(" WHERE dttime= ? ").toString());

					sql.setString(1,record.getDttime());
		return executeUpdateSQL(sql);
	}
	
	@Override
	protected StringBuilder getSqlStatementForMassiveInsertOrReplace() {
		StringBuilder sSql = new StringBuilder();
		sSql.setLength(0);
		// INSERT OR REPLACE makes SQLite replace a row that clashes on a unique or primary key
		// instead of failing, so sending the same record again overwrites it.
		sSql.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_NOTIFICATIONHISTORY.getName()).
                append(" (  ").append(AppDb.TABLE_NOTIFICATIONHISTORY.getColumns()).append(" ) ").
                append(" VALUES ( ?,?,?,?,?,?,?,? ) ");
		return sSql;
	}

	protected Object getRecordKeyFromObject(Object record) {
		
		// Returns dttime as the key, the same column that getRecord(String), updateRecord and
		// deleteRecord match on.
		NotificationHistory recordX = (NotificationHistory)record;
		return recordX.getDttime();
		
	}
	
	@Override
	protected Object getRecordFromResultSet(DAOResultset rs) throws Exception {
		// Columns are read by name, so their order in getColumns() does not matter here. The
		// modified column is not read and so is not carried on the object.
		return new NotificationHistory
                (rs.getString("custom1"),rs.getString("custom2"),rs.getString("custom3"),rs.getString("custom4"),rs.getString("custom5"),rs.getString("dttime"),rs.getString("message"));
	}

}
