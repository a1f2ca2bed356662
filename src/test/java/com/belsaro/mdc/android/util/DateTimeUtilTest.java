/*
 * Tests DateTimeUtil in three areas: formatting a date by DATETYPE constant, the numeric timestamp
 * round trip, and the default date that convertStringToDate returns when parsing fails. It runs
 * under Robolectric.
 */
package com.belsaro.mdc.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilTest {

    @Test
    public void datesConvertByTypeAndTimestampsRoundTrip() {
        // The day and month are both below 10, so each format shows whether it zero-pads them.
        Date d = new GregorianCalendar(2013, Calendar.JANUARY, 2, 14, 21, 5).getTime();
        assertEquals("2013-01-02", DateTimeUtil.convertDateToString(d, DateTimeUtil.DATETYPE_YYYY_MM_DD));
        assertEquals("02/01/2013", DateTimeUtil.convertDateToString(d, DateTimeUtil.DATETYPE_DD_BARRA_MM_BARRA_YYYY));
        assertEquals("02012013", DateTimeUtil.convertDateToString(d, DateTimeUtil.DATETYPE_DDMMYYYY));
        // The DDMMYY format keeps only the last two digits of the year.
        assertEquals("020113", DateTimeUtil.convertDateToString(d, DateTimeUtil.DATETYPE_DDMMYY));

        // The timestamp is a long whose decimal digits read year, month, day, hour, minute and
        // second, in yyyyMMddHHmmss order.
        assertEquals(20130102142105L, DateTimeUtil.getTimeStampFromDate(d));
        // The converted-back date is checked only at day precision here.
        Date day = DateTimeUtil.convertTimeStampToDate(20130102142105L);
        assertEquals("2013-01-02", DateTimeUtil.convertDateToString(day, DateTimeUtil.DATETYPE_YYYY_MM_DD));

        // a parse error or an unknown type gives the default date back
        Date fallback = new Date(0);
        // Unparseable text returns the caller's default rather than null or an exception.
        assertEquals(fallback, DateTimeUtil.convertStringToDate("not a date", DateTimeUtil.DATETYPE_YYYY_MM_DD, fallback));
        // 99 is none of the DATETYPE constants, so the default comes back as well.
        assertEquals(fallback, DateTimeUtil.convertStringToDate("2013-01-02", 99, fallback));
        // A day-only format is expected to parse to local midnight of that day, compared in
        // milliseconds.
        assertEquals(DateTimeUtil.convertStringToDate("02/01/2013", DateTimeUtil.DATETYPE_DD_BARRA_MM_BARRA_YYYY, fallback).getTime(),
                new GregorianCalendar(2013, Calendar.JANUARY, 2).getTimeInMillis());
    }
}
