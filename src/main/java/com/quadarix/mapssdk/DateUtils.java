/*
 * Parses date strings in several RFC 822 and ISO 8601/RFC 3339 shapes into Dates, and formats
 * times as HTTP date strings. The static block builds the GMT, US-locale parsers once. parseDate
 * normalizes the zone suffix and then tries the parsers in order, and parseToMillis turns the
 * result into epoch milliseconds. formatHttpDate reuses one static Date and one static formatter
 * on every call, so those two fields are state shared by all callers.
 */
package com.quadarix.mapssdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class DateUtils {

    static final String logTag = "l";

    private static final int FORMAT_COUNT = 2;

    private static SimpleDateFormat[] parseFormats;


    static {
        // Order matters because DateFormat.parse(String) may stop before the end of the text, so
        // longer patterns come first; if yyyy-MM-dd were tried early, a full timestamp would parse
        // as midnight of its date.
        final String[] formats = {
                "EEE, dd MMM yyyy HH:mm:ss z",      // RFC 822/1123
                "EEE, dd MMM yyyy HH:mm zzzz",
                "yyyy-MM-dd'T'HH:mm:ssZ",            // RFC 3339
                "yyyy-MM-dd'T'HH:mm:ss.SSSzzzz",
                "yyyy-MM-dd'T'HH:mm:sszzzz",
                "yyyy-MM-dd'T'HH:mm:ss z",
                "yyyy-MM-dd'T'HH:mm:ssz",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd'T'HHmmss.SSSz",
                "yyyy-MM-dd",
        };

        parseFormats = new SimpleDateFormat[formats.length];
        final TimeZone tz = TimeZone.getTimeZone("GMT");
        for(int i = 0; i < formats.length; i++) {
            parseFormats[i] = new SimpleDateFormat(formats[i], Locale.US);
            // Dates without a time zone are read as GMT
            parseFormats[i].setTimeZone(tz);
        }
    }

    /**
     * Returns null for null input, or when no pattern accepts the normalized text.
     */
    private static Date parseDate(String dateString) {

        if (dateString == null) {
            return null;
        }
        dateString = dateString.trim();


        // Example: a trailing 10:00:00Z becomes 10:00:00GMT, which the zone pattern letters
        // accept.
        if (dateString.endsWith("Z")) {
            // Point to GMT
            dateString = dateString.substring(0, dateString.length() - 1) + "GMT";

        }

        // Applies only beyond a bare ten-character date. When the last five characters start with
        // a sign and have a colon at index 2, a '0' is inserted after the sign, so a trailing
        // +5:30 becomes +05:30.
        if (dateString.length() > 10) {
            int endOffset = dateString.length() - 4;
            int startOffset = dateString.length() - 5;
            String tzString = dateString.substring(startOffset);

            int idxp = tzString.indexOf("+");
            int idxm = tzString.indexOf("-");
            int idxd = tzString.indexOf(":");

            // Is the hour of the offset missing its leading zero?
            if (idxp == 0 || idxm == 0) {
                if (idxd == 2) {
                    // Pad the hour with a zero
                    String twoFirst = dateString.substring(startOffset, endOffset);
                    dateString = dateString.substring(0, startOffset) + twoFirst + '0' + dateString.substring(endOffset);
                }
            }
        }

        // Drops the colon of a numeric offset so that the Z pattern matches: a trailing +05:30
        // becomes +0530. If the three characters before the offset read GMT, as in GMT+05:30, the
        // text is left unchanged for the z pattern.
        if (dateString.length() > 10) {
            int t = dateString.length() - 6;

            // Is the time zone even there?
            String possTz = dateString.substring(t);
            int idxp = possTz.indexOf("-");
            int idxm = possTz.indexOf("+");
            int idxd = possTz.indexOf(":");

            if ((idxp == 0 || idxm == 0) && idxd == 3) {
                // see if tz is defined as GMT+XX:XX
                String gmt = dateString.substring(dateString.length() - 9, dateString.length() - 6);
                if ("GMT".equals(gmt)) {
                    dbglog.Log(logTag, "General time zone with offset, no change");
                } else {
                    String tzOnly = possTz.substring(0, 3); // Get TZ
                    tzOnly = tzOnly + possTz.substring(4); // Cut the colon

                    dateString = dateString.substring(0, dateString.length() - 6);
                    dateString = dateString + tzOnly;
                }
            }
        }



        // The first pattern that parses wins; parse errors and the listed runtime exceptions just
        // move on to the next pattern.
        for (int i = 0; i < parseFormats.length; i++) {
            try {
                return parseFormats[i].parse(dateString);
            } catch (NumberFormatException e) {
            } catch (ParseException e) {
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }

        return null;
    }


    static Date cachedDate;
    static SimpleDateFormat outputFormat;


    /**
     * The argument is multiplied by 1000 to get the Date's millisecond time, so 1 gives 1000 ms.
     * The output has English day and month names in GMT, and the literal " GMT" is appended
     * because the pattern has no zone letter.
     */
    static String formatHttpDate(long ms) {
        if (cachedDate == null) {
            cachedDate = new Date(ms * 1000);
        } else {
            cachedDate.setTime(ms * 1000);
        }
        if (outputFormat == null) {
            outputFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
            outputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        return outputFormat.format(cachedDate.getTime()) + " GMT";
    }

    /**
     * Gives 0 when parsing fails, so 0 doubles as the failure value.
     */
    static long parseToMillis(String dateStr) {
        Date d = parseDate(dateStr);
        return (d != null)?d.getTime() : 0;
    }
}
