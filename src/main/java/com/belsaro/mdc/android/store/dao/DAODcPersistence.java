/*
 * Persists DcPersistence entries, each a data string identified by the pair pkey and ptype. Every
 * lookup, update and delete matches on both columns, and getRecordKeyFromObject joins them into
 * one string. Writes bind data, pkey, ptype and the modified flag by position, following the
 * table's getColumns() list. The insert-or-replace path binds onto a statement held by the base
 * class, which then runs it.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.DcPersistence;

import java.util.List;

class DAODcPersistence extends ADAOMdc
{

    // ------------.
    //  Constructor.
    //
    DAODcPersistence(AppDb db)
    {
        super(db.getSqliteDb(), AppDb.TABLE_DCPERSISTENCE);
    }



    // -------------------------------.
    //  Primary key specific methods.
    //
    public DcPersistence getRecord(String pkey, String ptype) throws Exception
    {
        // Both parts must match, so the same pkey with a different ptype finds a different row.
        String query = "SELECT "
                + AppDb.TABLE_DCPERSISTENCE.getColumns()
                + " FROM  "
                + AppDb.TABLE_DCPERSISTENCE.getName()
                + " WHERE pkey= ? AND ptype= ? ";

        DAOStatement stmt = DAOStatement.prepareStatement(query);
        stmt.setString(1, pkey);
        stmt.setString(2, ptype);
        return (DcPersistence) executeOneQuerySQL(stmt);
    }

    @Override
    public List getRecord() throws Exception
    {
        String query = "SELECT "
                + AppDb.TABLE_DCPERSISTENCE.getColumns()
                + " FROM  "
                + AppDb.TABLE_DCPERSISTENCE.getName();

        DAOStatement stmt = DAOStatement.prepareStatement(query);
        return executeQuerySQL(stmt);
    }



    // -----------------------------.
    //  insert, update and delete.
    //
    @Override
    public int insertRecord(Object record, boolean markRecordAsRowModified) throws Exception
    {
        DcPersistence obj = (DcPersistence) record;
        // Four placeholders: data, pkey, ptype and the modified flag.
        String query = "INSERT INTO "
                + AppDb.TABLE_DCPERSISTENCE.getName()
                + " ( "
                + AppDb.TABLE_DCPERSISTENCE.getColumns()
                + " ) "
                + " VALUES ( ?,?,?,? ) ";

        DAOStatement stmt = DAOStatement.prepareStatement(query);

        int idx = 0;
        // data comes first although it isn't part of the key; the order follows the column list,
        // not the key.
        stmt.setString(++idx, obj.getData());
        stmt.setString(++idx, obj.getPkey());
        stmt.setString(++idx, obj.getPtype());
        stmt.setInt(++idx, markRecordAsRowModified ? 1 : 0);

        return executeUpdateSQL(stmt);
    }

    @Override
    public int massiveInsertOrReplaceRecord(Object record, boolean markRecordAsRowModified) throws Exception
    {
        DcPersistence obj = (DcPersistence) record;

        int idx = 0;
        // The binds mirror insertRecord, but they go onto the base class's shared statement, which
        // executeMassiveInsertOrReplaceSQL then runs.
        DAOStatement stmt = getMassiveInsertOrReplaceStatement();
        stmt.setString(++idx, obj.getData());
        stmt.setString(++idx, obj.getPkey());
        stmt.setString(++idx, obj.getPtype());
        stmt.setInt(++idx, markRecordAsRowModified ? 1 : 0);

        return executeMassiveInsertOrReplaceSQL();
    }

    @Override
    public int updateRecord(Object record, boolean markRecordAsRowModified) throws Exception
    {
        DcPersistence obj = (DcPersistence) record;
        // Only data and modified can change; pkey and ptype identify the row, so changing either
        // one needs a delete and an insert.
        String query = "UPDATE "
                + AppDb.TABLE_DCPERSISTENCE.getName()
                + " SET "
                + " data = ? "
                + ",modified = ? "
                + " WHERE "
                + " pkey = ? "
                + " AND ptype = ? ";

        DAOStatement stmt = DAOStatement.prepareStatement(query);

        int idx = 0;
        // Binds data at 1, the flag at 2, then pkey at 3 and ptype at 4 for the WHERE clause.
        stmt.setString(++idx, obj.getData());
        stmt.setInt(++idx, markRecordAsRowModified ? 1 : 0);
        stmt.setString(++idx, obj.getPkey());
        stmt.setString(++idx, obj.getPtype());

        return executeUpdateSQL(stmt);
    }

    @Override
    public int deleteRecord(Object record) throws Exception
    {
        DcPersistence obj = (DcPersistence) record;
        String query =  "DELETE FROM "
                + AppDb.TABLE_DCPERSISTENCE.getName()
                + " WHERE pkey= ? AND ptype= ? ";

        DAOStatement stmt = DAOStatement.prepareStatement(query);
        // Only the two key fields are taken from the record.
        stmt.setString(1, obj.getPkey());
        stmt.setString(2, obj.getPtype());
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
        // When the pkey and ptype pair already exists under a unique constraint, SQLite deletes
        // that row and inserts these four values.
        query.append("INSERT OR REPLACE INTO ")
            .append(AppDb.TABLE_DCPERSISTENCE.getName())
            .append(" (  ")
            .append(AppDb.TABLE_DCPERSISTENCE.getColumns())
            .append(" ) ")
            .append(" VALUES ( ?,?,?,? ) ");

        return query;
    }

    protected Object getRecordKeyFromObject(Object obj)
    {
        // For example, pkey "order" and ptype "draft" give "order|draft". By Java string
        // concatenation, a null part becomes the text "null".
        String pk = ((DcPersistence)obj).getPkey() + "|" + ((DcPersistence)obj).getPtype();
        return (pk);
    }

    @Override
    protected Object getRecordFromResultSet(DAOResultset rs) throws Exception
    {
        // Reads columns by name in the order the DcPersistence constructor expects; modified is
        // not read.
        return new DcPersistence(
                rs.getString("data")
                ,rs.getString("pkey")
                ,rs.getString("ptype")
        );
    }
}
