/*
 * Queries and updates the calendar events table through prepared statements run by the inherited
 * executeQuerySQL and executeUpdateSQL helpers. The two day lookups turn a yyyyMMdd string into a
 * one-day millisecond window and return the non-deleted events overlapping it, one of them
 * narrowed to a single questionnaire question. The other methods rewrite the modified flag on
 * every row, or move rows in and out of the sendstatus = 1 state: markToSend flags one event and
 * unmarkAllToSend clears every flag.
 */
package com.belsaro.mdc.android.store.dao;

import com.belsaro.android.lib.db.DAOStatement;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.CalendarEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class AExtDAOCalendarEvents extends DAOCalendarEvents {

  private static final String TAG = "AEXT_DAO_CALENDAR_EVENTS";

  AExtDAOCalendarEvents(AppDb storage) {
    super(storage);
  }

  /**
   * Returns the not deleted calendar events of the given day.
   *
   * @param dateYYYYMMDD in format yyyyMMdd.
   * @return the statement result.
   * @throws Exception throwable
   */
  public List getRecordOfDay(String dateYYYYMMDD) throws Exception {
    // Converto la stringa in data
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    // The parse uses the default time zone, so the window starts at local midnight of the given
    // day; an unparseable string throws ParseException out of this method.
    Calendar calMillisStart = Calendar.getInstance();
    calMillisStart.setTime(sdf.parse(dateYYYYMMDD));
    Calendar calMillisEnd = Calendar.getInstance();
    calMillisEnd.setTimeInMillis(calMillisStart.getTimeInMillis());
    // Adding one calendar day, rather than a fixed number of milliseconds, keeps the end at the
    // next local midnight, so a day with a clock change gives a 23 or 25 hour window.
    calMillisEnd.add(Calendar.DATE, 1);

    // Overlap test, inclusive at both ends. An event from 22:00 of the previous day to 01:00 of
    // this day passes, because it starts before the window end and ends after the window start. An
    // event starting exactly at the next midnight also passes.
    final String sqlCmd = "SELECT " + AppDb.TABLE_CALENDAREVENTS.getColumns()
        + " FROM  " + AppDb.TABLE_CALENDAREVENTS.getName()
        + " WHERE (startmillis <= ?) AND (endmillis >= ?) AND deleted= ? ";
    final DAOStatement sqlStatement = DAOStatement.prepareStatement(sqlCmd);

    // Parameter 1 is the window end and parameter 2 the window start, matching the order of the
    // placeholders in the WHERE clause.
    sqlStatement.setString(1, Long.toString(calMillisEnd.getTimeInMillis()));
    sqlStatement.setString(2, Long.toString(calMillisStart.getTimeInMillis()));
    sqlStatement.setInt(3, 0);

    return executeQuerySQL(sqlStatement);
  }

  /**
   * Returns the not deleted calendar events of the given day for a questionnaire question.
   *
   * @param dateYYYYMMDD in format yyyyMMdd.
   * @return the statement result.
   * @throws Exception throwable
   */
  public List getRecordOfDay(String dateYYYYMMDD, int idq, int idd) throws Exception {
    // Converto la stringa in data
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    Calendar calMillisStart = Calendar.getInstance();
    calMillisStart.setTime(sdf.parse(dateYYYYMMDD));
    Calendar calMillisEnd = Calendar.getInstance();
    calMillisEnd.setTimeInMillis(calMillisStart.getTimeInMillis());
    calMillisEnd.add(Calendar.DATE, 1);

    final String sqlCmd = "SELECT " + AppDb.TABLE_CALENDAREVENTS.getColumns()
        + " FROM  " + AppDb.TABLE_CALENDAREVENTS.getName()
        + " WHERE (startmillis <= ?) AND (endmillis >= ?) AND idq = ? AND idd = ? AND deleted = ? ";
    final DAOStatement sqlStatement = DAOStatement.prepareStatement(sqlCmd);

    // Same window as the single-argument overload, further limited to rows whose idq and idd match
    // the given question.
    sqlStatement.setString(1, Long.toString(calMillisEnd.getTimeInMillis()));
    sqlStatement.setString(2, Long.toString(calMillisStart.getTimeInMillis()));
    sqlStatement.setInt(3, idq);
    sqlStatement.setInt(4, idd);
    sqlStatement.setInt(5, 0);

    return executeQuerySQL(sqlStatement);
  }

  /**
   * Updates all record.
   *
   * @param modifiedValue the new value of modifiedValue.
   * @return number of update record/statement.
   * @throws Exception throwable if some error occurs.
   */
  public int setAllModified(int modifiedValue) throws Exception {
    // There is no WHERE clause, so every row of the table gets the new modified value, and the
    // returned count covers the whole table.
    final StringBuilder sqlCmd = new StringBuilder();
    sqlCmd.append("UPDATE ").append(AppDb.TABLE_CALENDAREVENTS.getName());
    sqlCmd.append(" SET ");
    sqlCmd.append("modified = ? ");

    final DAOStatement sqlStatement = DAOStatement.prepareStatement(sqlCmd.toString());
    sqlStatement.setInt(1, modifiedValue);

    return executeUpdateSQL(sqlStatement);
  }

  /**
   * Flags one event for sending by its eventkey. Errors are logged and not rethrown, so the caller
   * cannot tell whether the row changed.
   */
  public void markToSend(CalendarEvent event) {
    StringBuilder sb = new StringBuilder();
    sb.append("UPDATE ").append(AppDb.TABLE_CALENDAREVENTS.getName());
    sb.append(" SET ");
    sb.append(" sendstatus = 1 ");
    sb.append(" WHERE ");
    sb.append(" eventkey = ? ");
    try {
      final DAOStatement sqlStatement = DAOStatement.prepareStatement(sb.toString());
      sqlStatement.setString(1,event.getEventkey());
      executeUpdateSQL(sqlStatement);
    } catch (Exception ex) {
      Logger.e(TAG, "markToSend", ex, true);
    }
  }

  @Override
  public void unmarkAllToSend() {
    // Only rows currently at 1 are reset, so every pending send flag goes back to 0; failures are
    // only logged.
    StringBuilder sb = new StringBuilder();
    sb.append("UPDATE ").append(AppDb.TABLE_CALENDAREVENTS.getName());
    sb.append(" SET ");
    sb.append(" sendstatus = 0 ");
    sb.append(" WHERE ");
    sb.append("sendstatus = 1 ");
    try {
      final DAOStatement sqlStatement = DAOStatement.prepareStatement(sb.toString());
      executeUpdateSQL(sqlStatement);
    } catch (Exception ex) {
      Logger.e(TAG, "unmarkAllToSend", ex, true);
    }
  }

}
