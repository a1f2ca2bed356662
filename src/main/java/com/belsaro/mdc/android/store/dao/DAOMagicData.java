/*
 * Maps MagicData rows, identified by the long idprogr, to and from the magic data table. Inserts
 * bind data, memo, idprogr, idd, idgr, idq, a zero and the modified flag by position, following
 * the table's getColumns() list. The same order feeds the base class's shared insert-or-replace
 * statement. Updates change everything except idprogr and the zero column.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.MagicData;

import java.util.List;

class DAOMagicData extends ADAOMdc
{

    // ------------.
    //  Constructor.
    //
    DAOMagicData(AppDb db)
    {
        super(db.getSqliteDb(), AppDb.TABLE_MAGICDATA);
    }



    // -------------------------------.
    //  Primary key specific methods.
    //
    public MagicData getRecord(long idprogr) throws Exception
    {
        // idprogr is bound with setLong, so the full 64-bit key is compared.
        String query = "SELECT "
                + AppDb.TABLE_MAGICDATA.getColumns()
                + " FROM  "
                + AppDb.TABLE_MAGICDATA.getName()
                + " WHERE idprogr= ? ";

        DAOStatement stmt = DAOStatement.prepareStatement(query);
        // This is the only numeric key among these DAOs; the other classes bind their keys as
        // strings.
        stmt.setLong(1, idprogr);
        return (MagicData) executeOneQuerySQL(stmt);
    }

    @Override
    public List getRecord() throws Exception
    {
        String query = "SELECT "
                + AppDb.TABLE_MAGICDATA.getColumns()
                + " FROM  "
                + AppDb.TABLE_MAGICDATA.getName();

        DAOStatement stmt = DAOStatement.prepareStatement(query);
        return executeQuerySQL(stmt);
    }



    // -----------------------------.
    //  insert, update and delete.
    //
    @Override
    public int insertRecord(Object record, boolean markRecordAsRowModified) throws Exception
    {
        MagicData obj = (MagicData) record;
        // Eight placeholders: six MagicData fields, the zero and the modified flag.
        String query = "INSERT INTO "
                + AppDb.TABLE_MAGICDATA.getName()
                + " ( "
                + AppDb.TABLE_MAGICDATA.getColumns()
                + " ) "
                + " VALUES ( ?,?,?,?,?,?,?,? ) ";

        DAOStatement stmt = DAOStatement.prepareStatement(query);

        int idx = 0;
        stmt.setString(++idx, obj.getData());
        stmt.setString(++idx, obj.getMemo());
        // idprogr is bound with setLong, while idd, idgr and idq use setInt.
        stmt.setLong(++idx, obj.getIdprogr());
        stmt.setInt(++idx, obj.getIdd());
        stmt.setInt(++idx, obj.getIdgr());
        stmt.setInt(++idx, obj.getIdq());
        stmt.setInt(++idx, 0); // always 0 at insert
        stmt.setInt(++idx, markRecordAsRowModified ? 1 : 0);

        return executeUpdateSQL(stmt);
    }

    @Override
    public int massiveInsertOrReplaceRecord(Object record, boolean markRecordAsRowModified) throws Exception
    {
        MagicData obj = (MagicData) record;

        int idx = 0;
        // All binds must be done on the shared statement before executeMassiveInsertOrReplaceSQL
        // runs it.
        DAOStatement stmt = getMassiveInsertOrReplaceStatement();
        stmt.setString(++idx, obj.getData());
        stmt.setString(++idx, obj.getMemo());
        stmt.setLong(++idx, obj.getIdprogr());
        stmt.setInt(++idx, obj.getIdd());
        stmt.setInt(++idx, obj.getIdgr());
        stmt.setInt(++idx, obj.getIdq());
        stmt.setInt(++idx, 0); // always 0 at insert
        stmt.setInt(++idx, markRecordAsRowModified ? 1 : 0);

        return executeMassiveInsertOrReplaceSQL();
    }

    @Override
    public int updateRecord(Object record, boolean markRecordAsRowModified) throws Exception
    {
        MagicData obj = (MagicData) record;
        // The SET list leaves out idprogr, the match key, and the column that inserts set to zero,
        // so an update keeps both values.
        String query = "UPDATE "
                + AppDb.TABLE_MAGICDATA.getName()
                + " SET "
                + " data = ? "
                + ",memo = ? "
                + ",idd = ? "
                + ",idgr = ? "
                + ",idq = ? "
                + ",modified = ? "
                + " WHERE "
                + " idprogr = ? ";

        DAOStatement stmt = DAOStatement.prepareStatement(query);

        // Binds the five fields at 1 to 5 and the flag at 6, then idprogr last at 7 with setLong
        // for the WHERE clause.
        int idx = 0;
        stmt.setString(++idx, obj.getData());
        stmt.setString(++idx, obj.getMemo());
        stmt.setInt(++idx, obj.getIdd());
        stmt.setInt(++idx, obj.getIdgr());
        stmt.setInt(++idx, obj.getIdq());
        stmt.setInt(++idx, markRecordAsRowModified ? 1 : 0);
        stmt.setLong(++idx, obj.getIdprogr());

        return executeUpdateSQL(stmt);
    }

    @Override
    public int deleteRecord(Object record) throws Exception
    {
        MagicData obj = (MagicData) record;
        String query =  "DELETE FROM "
                + AppDb.TABLE_MAGICDATA.getName()
                + " WHERE idprogr= ? ";

        DAOStatement stmt = DAOStatement.prepareStatement(query);
        // Only idprogr is taken from the record.
        stmt.setLong(1, obj.getIdprogr());
        return executeUpdateSQL(stmt);
    }



    // --------------------------------.
    //  Utility methods.
    //
    @Override
    protected StringBuilder getSqlStatementForMassiveInsertOrReplace()
    {
        // Build the insert-or-replace SQL
        StringBuilder query = new StringBuilder();
        query.setLength(0);
        // A row that already has this idprogr under a unique constraint is replaced in full, and
        // the zero column is written again.
        query.append("INSERT OR REPLACE INTO ")
            .append(AppDb.TABLE_MAGICDATA.getName())
            .append(" (  ")
            .append(AppDb.TABLE_MAGICDATA.getColumns())
            .append(" ) ")
            .append(" VALUES ( ?,?,?,?,?,?,?,? ) ");

        return query;
    }

    protected Object getRecordKeyFromObject(Object obj)
    {
        // For example, idprogr 42 becomes "42", so this key is a string even though the SQL binds
        // the long.
        String pk = String.valueOf(((MagicData)obj).getIdprogr());
        return (pk);
    }

    @Override
    protected Object getRecordFromResultSet(DAOResultset rs) throws Exception
    {
        // Reads by name; idprogr uses getLong to match how it was written. The zero column and
        // modified are not read back.
        return new MagicData(
                rs.getString("data")
                ,rs.getString("memo")
                ,rs.getLong("idprogr")
                ,rs.getInt("idd")
                ,rs.getInt("idgr")
                ,rs.getInt("idq")


        );
    }
}
