/*
 * Maps CalendarEvent objects to and from the calendar events table through the ADAOMdc base class,
 * and uses eventkey to identify a row. The write methods take their column list from
 * AppDb.TABLE_CALENDAREVENTS.getColumns() and bind values strictly by position. The bind order in
 * insertRecord and massiveInsertOrReplaceRecord and the placeholder count in both INSERT texts
 * must therefore follow that column list exactly. Reads go the other way through
 * getRecordFromResultSet, which picks columns by name and fills 24 constructor arguments. The two
 * values written last, a zero and the modified flag, are stored but never read back into the
 * object.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOResultset;
import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.model.CalendarEvent;

import java.util.List;

class DAOCalendarEvents extends ADAOMdc
{

    // ------------.
    //  Constructor.
    //
    DAOCalendarEvents(AppDb db)
    {
        // Gives the base class the SQLite handle from AppDb and the table descriptor whose name
        // and column list every query in this class reuses.
        super(db.getSqliteDb(), AppDb.TABLE_CALENDAREVENTS);
    }



    // -------------------------------.
    //  Primary key specific methods.
    //
    public CalendarEvent getRecord(String eventkey) throws Exception
    {
        // Matches on eventkey alone, the same column that updateRecord and deleteRecord use, so
        // one eventkey is expected to name one row.
        String query = "SELECT "
                + AppDb.TABLE_CALENDAREVENTS.getColumns()
                + " FROM  "
                + AppDb.TABLE_CALENDAREVENTS.getName()
                + " WHERE eventkey= ? ";

        DAOStatement stmt = DAOStatement.prepareStatement(query);
        stmt.setString(1, eventkey);
        return (CalendarEvent) executeOneQuerySQL(stmt);
    }

    @Override
    public List getRecord() throws Exception
    {
        // Same column list as the keyed lookup but with no WHERE clause, so the whole table comes
        // back in one list.
        String query = "SELECT "
                + AppDb.TABLE_CALENDAREVENTS.getColumns()
                + " FROM  "
                + AppDb.TABLE_CALENDAREVENTS.getName();

        DAOStatement stmt = DAOStatement.prepareStatement(query);
        return executeQuerySQL(stmt);
    }



    // -----------------------------.
    //  insert, update and delete.
    //
    @Override
    public int insertRecord(Object record, boolean markRecordAsRowModified) throws Exception
    {
        // The cast throws ClassCastException if the caller passes anything other than a
        // CalendarEvent.
        CalendarEvent obj = (CalendarEvent) record;
        // 26 placeholders: the 24 CalendarEvent fields, then the zero, then the modified flag.
        // Adding a column means changing this count, the binds below and the massive insert SQL
        // together.
        String query = "INSERT INTO "
                + AppDb.TABLE_CALENDAREVENTS.getName()
                + " ( "
                + AppDb.TABLE_CALENDAREVENTS.getColumns()
                + " ) "
                + " VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ";

        DAOStatement stmt = DAOStatement.prepareStatement(query);

        // idx is pre-incremented, so the first bind lands on parameter 1 (parameters are 1-based,
        // as getRecord's setString(1, ...) shows). After the last bind idx is 26.
        int idx = 0;
        stmt.setString(++idx, obj.getColor());
        stmt.setString(++idx, obj.getCustom1());
        stmt.setString(++idx, obj.getCustom2());
        stmt.setString(++idx, obj.getCustom3());
        stmt.setString(++idx, obj.getCustom4());
        stmt.setString(++idx, obj.getCustom5());
        stmt.setString(++idx, obj.getDescription());
        stmt.setString(++idx, obj.getEndmillis());
        stmt.setString(++idx, obj.getEventkey());
        // The idi column is written from getIdisString, and getRecordFromResultSet reads idi back
        // with getString.
        stmt.setString(++idx, obj.getIdisString());
        stmt.setString(++idx, obj.getReckey());
        stmt.setString(++idx, obj.getSourcereckey());
        stmt.setString(++idx, obj.getSourcetabname());
        stmt.setString(++idx, obj.getStartmillis());
        stmt.setString(++idx, obj.getTabname());
        stmt.setString(++idx, obj.getTitle());
        stmt.setInt(++idx, obj.getDeleted());
        stmt.setInt(++idx, obj.getFlag1());
        stmt.setInt(++idx, obj.getFlag2());
        stmt.setInt(++idx, obj.getFlag3());
        stmt.setInt(++idx, obj.getIdd());
        stmt.setInt(++idx, obj.getIdq());
        stmt.setInt(++idx, obj.getIdri());
        stmt.setInt(++idx, obj.getProgressivo());
        stmt.setInt(++idx, 0); // always 0 at insert
        // Stores 1 when markRecordAsRowModified is true and 0 otherwise; updateRecord writes the
        // same flag into the modified column.
        stmt.setInt(++idx, markRecordAsRowModified ? 1 : 0);

        return executeUpdateSQL(stmt);
    }

    @Override
    public int massiveInsertOrReplaceRecord(Object record, boolean markRecordAsRowModified) throws Exception
    {
        // Binds the same 26 values as insertRecord, but onto the statement from
        // getMassiveInsertOrReplaceStatement. executeMassiveInsertOrReplaceSQL is not passed that
        // statement, so the two calls share it through the base class, and every bind must be done
        // before the execute call.
        CalendarEvent obj = (CalendarEvent) record;

        int idx = 0;
        DAOStatement stmt = getMassiveInsertOrReplaceStatement();
        stmt.setString(++idx, obj.getColor());
        stmt.setString(++idx, obj.getCustom1());
        stmt.setString(++idx, obj.getCustom2());
        stmt.setString(++idx, obj.getCustom3());
        stmt.setString(++idx, obj.getCustom4());
        stmt.setString(++idx, obj.getCustom5());
        stmt.setString(++idx, obj.getDescription());
        stmt.setString(++idx, obj.getEndmillis());
        stmt.setString(++idx, obj.getEventkey());
        stmt.setString(++idx, obj.getIdisString());
        stmt.setString(++idx, obj.getReckey());
        stmt.setString(++idx, obj.getSourcereckey());
        stmt.setString(++idx, obj.getSourcetabname());
        stmt.setString(++idx, obj.getStartmillis());
        stmt.setString(++idx, obj.getTabname());
        stmt.setString(++idx, obj.getTitle());
        stmt.setInt(++idx, obj.getDeleted());
        stmt.setInt(++idx, obj.getFlag1());
        stmt.setInt(++idx, obj.getFlag2());
        stmt.setInt(++idx, obj.getFlag3());
        stmt.setInt(++idx, obj.getIdd());
        stmt.setInt(++idx, obj.getIdq());
        stmt.setInt(++idx, obj.getIdri());
        stmt.setInt(++idx, obj.getProgressivo());
        stmt.setInt(++idx, 0); // always 0 at insert
        stmt.setInt(++idx, markRecordAsRowModified ? 1 : 0);

        return executeMassiveInsertOrReplaceSQL();
    }

    @Override
    public int updateRecord(Object record, boolean markRecordAsRowModified) throws Exception
    {
        CalendarEvent obj = (CalendarEvent) record;
        // The SET list leaves out eventkey, which is the match key, and the column that inserts
        // set to zero, so an update keeps that value as it was. If no row has this eventkey,
        // nothing changes.
        String query = "UPDATE "
                + AppDb.TABLE_CALENDAREVENTS.getName()
                + " SET "
                + " color = ? "
                + ",custom1 = ? "
                + ",custom2 = ? "
                + ",custom3 = ? "
                + ",custom4 = ? "
                + ",custom5 = ? "
                + ",description = ? "
                + ",endmillis = ? "
                + ",idi = ? "
                + ",reckey = ? "
                + ",sourcereckey = ? "
                + ",sourcetabname = ? "
                + ",startmillis = ? "
                + ",tabname = ? "
                + ",title = ? "
                + ",deleted = ? "
                + ",flag1 = ? "
                + ",flag2 = ? "
                + ",flag3 = ? "
                + ",idd = ? "
                + ",idq = ? "
                + ",idri = ? "
                + ",progressivo = ? "
                + ",modified = ? "
                + " WHERE "
                + " eventkey = ? ";

        DAOStatement stmt = DAOStatement.prepareStatement(query);

        // Binds follow the SET order: 15 strings (idi in the slot eventkey holds on insert), 8
        // ints, modified at 24, and finally eventkey at 25 for the WHERE clause.
        int idx = 0;
        stmt.setString(++idx, obj.getColor());
        stmt.setString(++idx, obj.getCustom1());
        stmt.setString(++idx, obj.getCustom2());
        stmt.setString(++idx, obj.getCustom3());
        stmt.setString(++idx, obj.getCustom4());
        stmt.setString(++idx, obj.getCustom5());
        stmt.setString(++idx, obj.getDescription());
        stmt.setString(++idx, obj.getEndmillis());
        stmt.setString(++idx, obj.getIdisString());
        stmt.setString(++idx, obj.getReckey());
        stmt.setString(++idx, obj.getSourcereckey());
        stmt.setString(++idx, obj.getSourcetabname());
        stmt.setString(++idx, obj.getStartmillis());
        stmt.setString(++idx, obj.getTabname());
        stmt.setString(++idx, obj.getTitle());
        stmt.setInt(++idx, obj.getDeleted());
        stmt.setInt(++idx, obj.getFlag1());
        stmt.setInt(++idx, obj.getFlag2());
        stmt.setInt(++idx, obj.getFlag3());
        stmt.setInt(++idx, obj.getIdd());
        stmt.setInt(++idx, obj.getIdq());
        stmt.setInt(++idx, obj.getIdri());
        stmt.setInt(++idx, obj.getProgressivo());
        stmt.setInt(++idx, markRecordAsRowModified ? 1 : 0);
        stmt.setString(++idx, obj.getEventkey());

        return executeUpdateSQL(stmt);
    }

    @Override
    public int deleteRecord(Object record) throws Exception
    {
        CalendarEvent obj = (CalendarEvent) record;
        String query =  "DELETE FROM "
                + AppDb.TABLE_CALENDAREVENTS.getName()
                + " WHERE eventkey= ? ";

        DAOStatement stmt = DAOStatement.prepareStatement(query);
        // Only eventkey is taken from the record; every other field is ignored.
        stmt.setString(1, obj.getEventkey());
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
        // With INSERT OR REPLACE, SQLite deletes a row that clashes on a unique constraint and
        // inserts the new one. A re-sent event therefore overwrites all 26 columns, including
        // putting the zero back. The placeholder count must match the 26 binds.
        query.append("INSERT OR REPLACE INTO ")
            .append(AppDb.TABLE_CALENDAREVENTS.getName())
            .append(" (  ")
            .append(AppDb.TABLE_CALENDAREVENTS.getColumns())
            .append(" ) ")
            .append(" VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ) ");

        return query;
    }

    protected Object getRecordKeyFromObject(Object obj)
    {
        // Returns the eventkey string itself, the same value the keyed SQL in this class matches
        // on.
        String pk = ((CalendarEvent)obj).getEventkey();
        return (pk);
    }

    @Override
    protected Object getRecordFromResultSet(DAOResultset rs) throws Exception
    {
        // Columns are read by name, so their position in getColumns() doesn't matter here, but the
        // argument order must match the CalendarEvent constructor. The zero column and modified
        // are not read.
        return new CalendarEvent(
                rs.getString("color")
                ,rs.getString("custom1")
                ,rs.getString("custom2")
                ,rs.getString("custom3")
                ,rs.getString("custom4")
                ,rs.getString("custom5")
                ,rs.getString("description")
                ,rs.getString("endmillis")
                ,rs.getString("eventkey")
                ,rs.getString("idi")
                ,rs.getString("reckey")
                ,rs.getString("sourcereckey")
                ,rs.getString("sourcetabname")
                ,rs.getString("startmillis")
                ,rs.getString("tabname")
                ,rs.getString("title")
                ,rs.getInt("deleted")
                ,rs.getInt("flag1")
                ,rs.getInt("flag2")
                ,rs.getInt("flag3")
                ,rs.getInt("idd")
                ,rs.getInt("idq")
                ,rs.getInt("idri")
                ,rs.getInt("progressivo")


        );
    }
}
