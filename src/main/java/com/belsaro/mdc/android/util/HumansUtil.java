/*
 * Formats milliseconds and byte counts with the US locale, so the decimal mark is always a dot
 * whatever the device language.
 */
package com.belsaro.mdc.android.util;

import java.util.Locale;

/**
 * Human readable forms of durations and sizes, for the logs.
 */
public final class HumansUtil {

	private HumansUtil() {
	}

	/**
	 * 850 gives "850 ms", 12345 gives "12.345 s", 185000 gives "3 m 5 s", 7384000 gives "2 h 3 m 4 s".
	 */
	public static String humanTimeMillis(final long millis) {
		if (millis < 1000) {
			return millis + " ms";
		}
		if (millis < 60000) {
			return String.format(Locale.US, "%.3f s", millis / 1000.0);
		}
		// Past a minute only whole seconds remain: 185000 gives 185 s, so h = 0, m = 3 and s = 5,
		// and the hours part is left out.
		long seconds = millis / 1000;
		long h = seconds / 3600;
		long m = (seconds % 3600) / 60;
		long s = seconds % 60;
		return (h > 0 ? h + " h " : "") + m + " m " + s + " s";
	}

	/**
	 * 512 gives "512 B", 2048 gives "2.0 KB", 3145728 gives "3.0 MB".
	 */
	public static String humanSize(final long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		final String units = "KMGTPE";
		// Finds the power of 1024 below the value: 3145728 gives exp 2, which is unit charAt(1)
		// 'M', and 3145728 / 1048576 = 3.0.
		int exp = (int) (Math.log(bytes) / Math.log(1024));
		if (exp > units.length()) {
			exp = units.length();
		}
		return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, exp), units.charAt(exp - 1));
	}
}
