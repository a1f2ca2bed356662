/*
 * Converts dates and times between the strings shown to the user and fixed internal strings, and
 * parses view strings back into Date objects. View dates follow the device's short date pattern
 * widened to a four-digit year, which getViewDateFormatter builds once and hands out as a copy.
 * Times always use "HH:mm", and DATE_TIME joins the view date pattern and " HH:mm" with a space.
 * Failures are logged under TAG and never thrown: string results fall back to "", and viewParse
 * falls back to the current time.
 */
package com.belsaro.mdc.android.app;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.log.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppDateTimeFormat {

    private static final String TAG = "APP_DATETIME_FORMAT";
    /**
     * Internal strings use fixed numeric patterns, so a stored DATE_TIME value has the shape
     * "dd/MM/yyyy HH:mm" whatever the device locale.
     */
    private static final String INTERNAL_DATE_FORMAT_PATTERN = "dd/MM/yyyy";
    private static final String INTERNAL_TIME_FORMAT_PATTERN = "HH:mm";
    private static final String VIEW_TIME_FORMAT_PATTERN = "HH:mm";

    public enum Type {DATE, TIME, DATE_TIME};

    private static final DateFormat mDateInternalFormat = new SimpleDateFormat(INTERNAL_DATE_FORMAT_PATTERN, Locale.ITALY);
    private static final DateFormat mTimeInternalFormat = new SimpleDateFormat(INTERNAL_TIME_FORMAT_PATTERN, Locale.ITALY);
    private static final DateFormat mDateTimeInternalFormat = new SimpleDateFormat(INTERNAL_DATE_FORMAT_PATTERN + " " + INTERNAL_TIME_FORMAT_PATTERN, Locale.ITALY);
    private static final DateFormat mTimeViewFormat = new SimpleDateFormat(VIEW_TIME_FORMAT_PATTERN, Locale.ITALY);

    /**
     * Built on the first call to getViewDateFormatter and then kept, so it holds the pattern of
     * the default locale seen at that first call.
     */
    private static SimpleDateFormat mDateViewFormat = null;

    // Build a date format based on the system short date format (Locale.getDefault()), forcing a four-digit year
    private static SimpleDateFormat getViewDateFormatter() {
        if (mDateViewFormat==null) {
            SimpleDateFormat androidDateViewFormatter = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            String androidDateFormatPattern = StringUtils.trim(androidDateViewFormatter.toPattern());
            int countY = StringUtils.countOccurrences(androidDateFormatPattern, "y");
            // Widens the year to four letters: one 'y' as in "d/M/y", or two as in "M/d/yy",
            // becomes "yyyy", giving for example "M/d/yyyy"; a pattern with four or more 'y'
            // letters is kept as it is.
            if (countY==1)  androidDateFormatPattern = StringUtils.replace(androidDateFormatPattern, "y", "yyyy");
            else if (countY==2)  androidDateFormatPattern = StringUtils.replace(androidDateFormatPattern, "yy", "yyyy");
            else if (countY==3)  androidDateFormatPattern = StringUtils.replace(androidDateFormatPattern, "yyy", "yyyy");
            mDateViewFormat = new SimpleDateFormat(androidDateFormatPattern, Locale.getDefault());
        }
        // A clone is returned because callers append the time with applyPattern; editing the
        // cached instance would change the date pattern for every later call.
        return (SimpleDateFormat)mDateViewFormat.clone();
    }

    /**
     * Parses a string in the view format for type and rewrites it in the matching internal
     * pattern. The DATE and DATE_TIME view patterns come from the device locale, while TIME uses
     * "HH:mm" on both sides. Unparseable input or a type matching no branch, including null,
     * yields "".
     */
    public static String internalFormat(Type type, String date) {
        if (type==Type.DATE) {
            try {
                Date d = getViewDateFormatter().parse(date);
                return mDateInternalFormat.format(d);
            }
            catch (Exception e) {
                Logger.e(TAG, "internalFormat: " + date, e);
                return "";
            }
        }
        if (type==Type.TIME) {
            try {
                Date d = mTimeViewFormat.parse(date);
                return mTimeInternalFormat.format(d);
            }
            catch (Exception e) {
                Logger.e(TAG, "internalFormat: " + date, e);
                return "";
            }
        }
        if (type==Type.DATE_TIME) {
            try {
                SimpleDateFormat androidFormat = getViewDateFormatter();
                // The view date pattern plus " HH:mm", for example "M/d/yyyy HH:mm", so the input
                // must carry the time after a single space.
                androidFormat.applyPattern(androidFormat.toPattern() + " " + INTERNAL_TIME_FORMAT_PATTERN);
                Date d = androidFormat.parse(date);
                return mDateTimeInternalFormat.format(d);
            }
            catch (Exception e) {
                Logger.e(TAG, "internalFormat: " + date, e);
                return "";
            }
        }
        return "";
    }

    /**
     * Formats with the same patterns that internalFormat and viewParse read, so its output can be
     * passed back to them with the same type.
     */
    public static String viewFormat(Type type, Date date) {
        if (type==Type.DATE) {
            try {
                return getViewDateFormatter().format(date);
            }
            catch (Exception e) {
                Logger.e(TAG, "viewFormat: " + date, e);
                return "";
            }
        }
        if (type==Type.TIME) {
            try {
                return mTimeViewFormat.format(date);
            }
            catch (Exception e) {
                Logger.e(TAG, "viewFormat: " + date, e);
                return "";
            }
        }
        if (type==Type.DATE_TIME) {
            try {
                SimpleDateFormat androidView = getViewDateFormatter();
                androidView.applyPattern(androidView.toPattern() + " " + INTERNAL_TIME_FORMAT_PATTERN);
                return androidView.format(date);
            }
            catch (Exception e) {
                Logger.e(TAG, "viewFormat: " + date, e);
                return "";
            }
        }
        return "";
    }

    /**
     * Same as viewFormat(Type, Date) applied to the current moment, taken once before branching.
     */
    public static String viewFormat(Type type) {
        Date date = new Date();
        if (type==Type.DATE) {
            try {
                return getViewDateFormatter().format(date);
            }
            catch (Exception e) {
                Logger.e(TAG, "viewFormat: " + date, e);
                return "";
            }
        }
        if (type==Type.TIME) {
            try {
                return mTimeViewFormat.format(date);
            }
            catch (Exception e) {
                Logger.e(TAG, "viewFormat: " + date, e);
                return "";
            }
        }
        if (type==Type.DATE_TIME) {
            try {
                SimpleDateFormat androidView = getViewDateFormatter();
                androidView.applyPattern(androidView.toPattern() + " " + INTERNAL_TIME_FORMAT_PATTERN);
                return androidView.format(date);
            }
            catch (Exception e) {
                Logger.e(TAG, "viewFormat: " + date, e);
                return "";
            }
        }
        return "";
    }

    /**
     * Reverses viewFormat. A parse failure, or a type matching no branch, falls through to return
     * the current time, so callers always get a non-null Date but cannot tell a failure from a
     * parsed value.
     */
    public static Date viewParse(Type type, String date) {
        if (type==Type.DATE) {
            try {
                return getViewDateFormatter().parse(date);
            }
            catch (Exception e) {
                Logger.e(TAG, "viewParse: " + date, e);
            }
        }
        else if (type==Type.TIME) {
            try {
                return mTimeViewFormat.parse(date);
            }
            catch (Exception e) {
                Logger.e(TAG, "viewParse: " + date, e);
            }
        }
        else if (type==Type.DATE_TIME) {
            try {
                SimpleDateFormat androidView = getViewDateFormatter();
                androidView.applyPattern(androidView.toPattern() + " " + INTERNAL_TIME_FORMAT_PATTERN);
                return androidView.parse(date);
            }
            catch (Exception e) {
                Logger.e(TAG, "viewParse: " + date, e);
            }
        }
        return new Date();
    }

}
