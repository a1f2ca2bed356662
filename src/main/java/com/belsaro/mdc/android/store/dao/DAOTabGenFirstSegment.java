/*
 * Maps TabGenSegment objects to rows of the first-segment tabgen table and back, with each row
 * found by the triple reckey, rectype and tabname. Reads build a SELECT over the table's column
 * list and pass it to the inherited query helpers, which turn rows into models through
 * getRecordFromResultSet. Writes bind values by position, so the order of the set calls in
 * insertRecord and massiveInsertOrReplaceRecord must follow the order of the table's getColumns
 * list. The sixteenth value is 1 or 0 from the caller's setFlagModified flag, not from the model.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.TabGenSegment;

import java.util.List;

/**
 * DAO for table {@link AppDb#TABLE_TABGEN_FIRST_SEGMENT}
 */
class DAOTabGenFirstSegment extends ADAOMdc {

	/**
	 * Binds this DAO to the app's SQLite database and the first-segment table descriptor, whose
	 * name and column list every statement below is built from.
	 */
	DAOTabGenFirstSegment(AppDb appDb) {
		super(appDb.getSqliteDb(), AppDb.TABLE_TABGEN_FIRST_SEGMENT);
	}

	/**
	 * Arguments arrive as tabname, reckey, rectype but are bound as reckey, rectype, tabname to
	 * match the WHERE clause, so callers must not rely on positional symmetry.
	 */
	protected TabGenSegment getRecord(String tabname, String reckey, String rectype) throws Exception {
		DAOStatement ds = DAOStatement.prepareStatement("SELECT "+ AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns() +" FROM  "+ AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName() +" WHERE s1_reckey= ? AND s1_rectype= ? AND s1_tabname= ? ");
		ds.setString(1, reckey);
		ds.setString(2, rectype);
		ds.setString(3, tabname);
		return (TabGenSegment) this.executeOneQuerySQL(ds);
	}

	/**
	 * Same lookup as the three-key overload, narrowed by comparing isModified with the
	 * s1_isupdated column; for example, isModified 1 finds the row only if its s1_isupdated is 1.
	 */
	protected TabGenSegment getRecord(String tabname, String reckey, String rectype, int isModified) throws Exception {
		DAOStatement ds = DAOStatement.prepareStatement("SELECT "+ AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns() +" FROM  "+ AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName() +" WHERE s1_reckey= ? AND s1_rectype= ? AND s1_tabname= ? AND s1_isupdated = ?");
		ds.setString(1, reckey);
		ds.setString(2, rectype);
		ds.setString(3, tabname);
		ds.setInt   (4, isModified);
		return (TabGenSegment) this.executeOneQuerySQL(ds);
	}

	@Override
	public List getRecord() throws Exception {
		// With no WHERE clause the list holds every row of the table.
		DAOStatement ds = DAOStatement.prepareStatement("SELECT "+ AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns() +" FROM  "+ AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName() );
		return this.executeQuerySQL(ds);
	}

	@Override
    public int insertRecord(Object record, boolean setFlagModified) throws Exception {	
		TabGenSegment rec = (TabGenSegment) record;
		// The sixteen placeholders pair one-to-one with the columns from getColumns, so adding a
		// column means changing that list, this VALUES count and the bindings together.
		DAOStatement ds = DAOStatement.prepareStatement("INSERT INTO "+ AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName()+" ( "+ AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns() +" )  VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
		ds.setString( 1, rec.getReckey());
		ds.setString( 2, rec.getRectype());
		ds.setString( 3, rec.getTabname());
		ds.setInt   ( 4, rec.getIsUpdated());
		ds.setString( 5, rec.getVal01());
		ds.setString( 6, rec.getVal02());
		ds.setString( 7, rec.getVal03());
		ds.setString( 8, rec.getVal04());
		ds.setString( 9, rec.getVal05());
		ds.setString(10, rec.getVal06());
		ds.setString(11, rec.getVal07());
		ds.setString(12, rec.getVal08());
		ds.setString(13, rec.getVal09());
		ds.setString(14, rec.getVal10());
        ds.setInt   (15, rec.getDownloaSync()); 
        // Stores 1 when setFlagModified is true and 0 otherwise, independent of the model's
        // isUpdated value bound at position 4.
        ds.setInt   (16, setFlagModified ? 1:0);
		return this.executeUpdateSQL(ds);
	}

	@Override
	public int updateRecord(Object record, boolean setFlagModified) throws Exception {
		TabGenSegment rec = (TabGenSegment) record;
		// Rewrites every non-key column of the row matching reckey, rectype and tabname; the key
		// columns only locate the row and are never changed here.
		DAOStatement ds = DAOStatement.prepareStatement("UPDATE "+ AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName()+" SET "+
                 " s1_isupdated = ? "+
                ",s1_val01 = ? "+
                ",s1_val02 = ? "+
                ",s1_val03 = ? "+
                ",s1_val04 = ? "+
                ",s1_val05 = ? "+
                ",s1_val06 = ? "+
                ",s1_val07 = ? "+
                ",s1_val08 = ? "+
                ",s1_val09 = ? "+
                ",s1_val10 = ? "+
                ",s1_downloadsync = ? "+
                ",s1_modified = ?  "+
                " WHERE " +
		        " s1_reckey = ? " +
                " AND s1_rectype = ? " +
                " AND s1_tabname = ? ");
        // Positions 1 to 13 follow the SET list and 14 to 16 the WHERE list, so the key is bound
        // last here but first in insertRecord.
        ds.setInt   ( 1, rec.getIsUpdated());	
        ds.setString( 2, rec.getVal01());	
        ds.setString( 3, rec.getVal02());	
        ds.setString( 4, rec.getVal03());	
        ds.setString( 5, rec.getVal04());	
        ds.setString( 6, rec.getVal05());	
        ds.setString( 7, rec.getVal06());	
        ds.setString( 8, rec.getVal07());	
        ds.setString( 9, rec.getVal08());	
        ds.setString(10, rec.getVal09());	
        ds.setString(11, rec.getVal10());	
        ds.setInt   (12, rec.getDownloaSync());	
        // s1_modified receives 1 or 0 from setFlagModified.
        ds.setInt   (13, setFlagModified ? 1:0);
        ds.setString(14, rec.getReckey());
        ds.setString(15, rec.getRectype());
        ds.setString(16, rec.getTabname());
		return this.executeUpdateSQL(ds);
	}

	@Override
	public int deleteRecord(Object record) throws Exception {
		TabGenSegment rec = (TabGenSegment) record;
		// Only reckey, rectype and tabname of the passed model are read; its value fields play no
		// part in the delete.
		DAOStatement ds = DAOStatement.prepareStatement(
				"DELETE FROM "+ AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName() +" WHERE s1_reckey= ? AND s1_rectype= ? AND s1_tabname= ? ");
		ds.setString(1, rec.getReckey());
		ds.setString(2, rec.getRectype());
		ds.setString(3, rec.getTabname());
		return this.executeUpdateSQL(ds);
	}

	/**
	 * Binds the same sixteen values in the same order as insertRecord, but into the statement from
	 * getMassiveInsertOrReplaceStatement, which executeMassiveInsertOrReplaceSQL then runs; this
	 * method prepares no statement of its own.
	 */
	@Override
	public int massiveInsertOrReplaceRecord(Object record, boolean setFlagModified) throws Exception {
		// Get model
		TabGenSegment rec = (TabGenSegment)record; 
		// Set data
		DAOStatement ds = this.getMassiveInsertOrReplaceStatement(); 
		ds.setString( 1, rec.getReckey());
		ds.setString( 2, rec.getRectype());
		ds.setString( 3, rec.getTabname());
		ds.setInt   ( 4, rec.getIsUpdated());
		ds.setString( 5, rec.getVal01());
		ds.setString( 6, rec.getVal02());
		ds.setString( 7, rec.getVal03());
		ds.setString( 8, rec.getVal04());
		ds.setString( 9, rec.getVal05());
		ds.setString(10, rec.getVal06());
		ds.setString(11, rec.getVal07());
		ds.setString(12, rec.getVal08());
		ds.setString(13, rec.getVal09());
		ds.setString(14, rec.getVal10());
        ds.setInt   (15, rec.getDownloaSync()); 
        ds.setInt   (16, setFlagModified ? 1:0);
		return this.executeMassiveInsertOrReplaceSQL(); 
	}
	
	/**
	 * Rebuilds a model from fifteen named columns; the flag written from setFlagModified is not
	 * read back, so it never reaches the TabGenSegment.
	 */
	@Override
	protected Object getRecordFromResultSet(DAOResultset drs) throws Exception {
		return new TabGenSegment(
				drs.getString( "s1_reckey"),
				drs.getString( "s1_rectype"),
				drs.getString( "s1_tabname"),
				drs.getInt   ( "s1_isupdated"),
				drs.getString( "s1_val01"),
				drs.getString( "s1_val02"),
				drs.getString( "s1_val03"),
				drs.getString( "s1_val04"),
				drs.getString( "s1_val05"),
				drs.getString( "s1_val06"),
				drs.getString( "s1_val07"),
				drs.getString( "s1_val08"),
				drs.getString( "s1_val09"),
				drs.getString( "s1_val10"),
	            drs.getInt   ( "s1_downloadsync"));
	}

	/**
	 * With INSERT OR REPLACE, SQLite replaces a row that would violate a unique or primary key
	 * constraint instead of failing; the sixteen placeholders must match the bindings in
	 * massiveInsertOrReplaceRecord.
	 */
	@Override
	protected StringBuilder getSqlStatementForMassiveInsertOrReplace() {
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT OR REPLACE INTO ").append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getName())
		  .append(" ( ").append(AppDb.TABLE_TABGEN_FIRST_SEGMENT.getColumns()).append(" ) ")
		  .append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");
		return sb;
	} 
	
};
