/*
 * Each type has a one-argument form that passes 0 as the default to the two-argument form, which
 * returns the default on NumberFormatException.
 */
package com.belsaro.android.lib.util;

/**
 * Lenient number parsing: the text is trimmed, and a null, empty or malformed text gives the
 * default (0 when none is passed).
 */
public class NumberUtils {

	private NumberUtils() {
	}

	public static int convertStringToInteger(String s) {
		return convertStringToInteger(s, 0);
	}

	public static int convertStringToInteger(String s, int defaultValue) {
		try {
			// Decimal or out-of-range text gives the default: both "12.5" and "3000000000" do.
			return Integer.parseInt(StringUtils.trim(s));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static long convertStringToLong(String s) {
		return convertStringToLong(s, 0L);
	}

	public static long convertStringToLong(String s, long defaultValue) {
		try {
			return Long.parseLong(StringUtils.trim(s));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static double convertStringToDouble(String s) {
		return convertStringToDouble(s, 0d);
	}

	public static double convertStringToDouble(String s, double defaultValue) {
		try {
			// Double.parseDouble also accepts "1e3" (1000.0), "NaN", "Infinity" and a trailing f
			// or d; "2,5" gives the default.
			return Double.parseDouble(StringUtils.trim(s));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
