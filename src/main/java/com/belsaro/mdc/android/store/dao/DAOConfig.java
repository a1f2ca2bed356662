/*
 * Stores Config key/value pairs in the config table, with paramname as the key, paramvalue as the
 * value and a modified flag as the third column. Lookups, updates and deletes all match on
 * paramname. Inserts and the insert-or-replace path bind key, value and flag in that order, which
 * must follow the table's getColumns() list.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.Config;

import java.util.List;

/**
 * The class is public, but its constructor is package-private, so instances are only created
 * inside the dao package.
 */
public class DAOConfig extends ADAOMdc
{

    // ------------.
    //  Constructor.
    //
    DAOConfig(AppDb db)
    {
        super(db.getSqliteDb(), AppDb.TABLE_CONFIGTABLE);
    }



    // -------------------------------.
    //  Primary key specific methods.
    //
    public Config getRecord(String paramname) throws Exception
    {
        // Returns the Config whose paramname equals the argument.
        String query = "SELECT "
                + AppDb.TABLE_CONFIGTABLE.getColumns()
                + " FROM  "
                + AppDb.TABLE_CONFIGTABLE.getName()
                + " WHERE paramname= ? ";

        DAOStatement stmt = DAOStatement.prepareStatement(query);
        stmt.setString(1, paramname);
        return (Config) executeOneQuerySQL(stmt);
    }

    @Override
    public List getRecord() throws Exception
    {
        String query = "SELECT "
                + AppDb.TABLE_CONFIGTABLE.getColumns()
                + " FROM  "
                + AppDb.TABLE_CONFIGTABLE.getName();

        DAOStatement stmt = DAOStatement.prepareStatement(query);
        return executeQuerySQL(stmt);
    }



    // -----------------------------.
    //  insert, update and delete.
    //
    @Override
    public int insertRecord(Object record, boolean markRecordAsRowModified) throws Exception
    {
        Config obj = (Config) record;
        // Three placeholders: key, value, then the modified flag, matched to getColumns() by
        // position.
        String query = "INSERT INTO "
                + AppDb.TABLE_CONFIGTABLE.getName()
                + " ( "
                + AppDb.TABLE_CONFIGTABLE.getColumns()
                + " ) "
                + " VALUES ( ?,?,? ) ";

        DAOStatement stmt = DAOStatement.prepareStatement(query);

        int idx = 0;
        // getKey maps to paramname and getValue to paramvalue, as the SQL in updateRecord shows.
        stmt.setString(++idx, obj.getKey());
        stmt.setString(++idx, obj.getValue());
        stmt.setInt(++idx, markRecordAsRowModified ? 1 : 0);

        return executeUpdateSQL(stmt);
    }

    @Override
    public int updateRecord(Object record, boolean markRecordAsRowModified) throws Exception
    {
        Config obj = (Config) record;
        // Only paramvalue and modified change. paramname is the match key, so an update can never
        // rename a key; that takes a delete followed by an insert.
        String query = "UPDATE "
                + AppDb.TABLE_CONFIGTABLE.getName()
                + " SET "
                + " paramvalue = ? "
                + ",modified = ? "
                + " WHERE "
                + " paramname = ? ";

        DAOStatement stmt = DAOStatement.prepareStatement(query);

        int idx = 0;
        // Binds value at 1, flag at 2, then the key at 3 for the WHERE clause.
        stmt.setString(++idx, obj.getValue());
        stmt.setInt(++idx, markRecordAsRowModified ? 1 : 0);
        stmt.setString(++idx, obj.getKey());

        return executeUpdateSQL(stmt);
    }

    @Override
    public int deleteRecord(Object record) throws Exception
    {
        Config obj = (Config) record;
        String query =  "DELETE FROM "
                + AppDb.TABLE_CONFIGTABLE.getName()
                + " WHERE paramname= ? ";

        DAOStatement stmt = DAOStatement.prepareStatement(query);
        // Only the key is taken from the record; its value is ignored.
        stmt.setString(1, obj.getKey());
        return executeUpdateSQL(stmt);
    }



    // --------------------------------.
    //  Utility methods.
    //
    @Override
    public int massiveInsertOrReplaceRecord(Object record, boolean markRecordAsRowModified) throws Exception {

        Config obj = (Config) record;

        int idx = 0;
        // The statement comes from the base class and is run by executeMassiveInsertOrReplaceSQL
        // without being passed in, so all three binds must be done before that call.
        DAOStatement stmt = getMassiveInsertOrReplaceStatement();
        stmt.setString(++idx, obj.getKey());
        stmt.setString(++idx, obj.getValue());
        stmt.setInt(++idx, markRecordAsRowModified ? 1 : 0);

        return executeMassiveInsertOrReplaceSQL();
    }

    @Override
    protected Object getRecordFromResultSet(DAOResultset rs) throws Exception
    {
        // Reads only paramname and paramvalue, by name; the modified flag stays in the table.
        return new Config(
                rs.getString("paramname")
                ,rs.getString("paramvalue"));
    }

    @Override
    protected StringBuilder getSqlStatementForMassiveInsertOrReplace()
    {

        // Build the insert-or-replace SQL
        StringBuilder query = new StringBuilder();
        query.setLength(0);
        // On a clash with a unique constraint, SQLite replaces the existing row with these three
        // values.
        query.append("INSERT OR REPLACE INTO ")
                .append(AppDb.TABLE_CONFIGTABLE.getName())
                .append(" ( ")
                .append(AppDb.TABLE_CONFIGTABLE.getColumns())
                .append(" ) ")
                .append(" VALUES ( ?,?,? ) ");

        return query;
    }
}
