/*
 * Static helpers used around script calls. quoteParameter escapes text one character at a time for
 * a JavaScript string literal, and escapeJsonParameter wraps that result in single quotes. Both
 * catch methods log a warning, then share showError, which posts a dialog to the UI thread.
 */
package com.belsaro.mdc.android.script.util;

import android.app.Activity;

import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.mdc.android.gui.R;
import android.util.Log;

/**
 * Helpers for passing values into script calls and for reporting script errors to the user.
 */
public final class JSUtils {

	private static final String TAG = "JSUtils";

	private JSUtils() {}

	/**
	 * Escapes a text for use inside a single-quoted JavaScript string literal: backslash, quotes,
	 * line breaks, tabs and the JavaScript line separators. The quotes themselves are not added.
	 * A null value gives an empty string.
	 */
	public static String quoteParameter(String value) {
		if (value == null) return "";
		// A capacity of the length plus 16 leaves room for a few escapes before the builder has to
		// grow.
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"':  sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				// U+2028 and U+2029 end a line inside JavaScript source, so they are escaped just
				// like \n.
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	/**
	 * Returns a JSON text as a complete single-quoted JavaScript string argument, so the script
	 * function receives the JSON string itself (to JSON.parse). A null or empty JSON gives ''.
	 * Example: {"a":"x'y"} gives '{\"a\":\"x\'y\"}'.
	 */
	public static String escapeJsonParameter(String json) {
		return "'" + quoteParameter(json) + "'";
	}

	/**
	 * Logs a script error and shows it to the user in a dialog on the activity's UI thread.
	 */
	public static void catchJsError(final Activity activity, final String errorMessage) {
		Log.w(TAG, "catchJsError: " + errorMessage);
		showError(activity, errorMessage);
	}

	/**
	 * Tells the user that the resources (libraries, files) of the app could not be downloaded.
	 */
	public static void catchJsDownloadResourcesError(final Activity activity) {
		Log.w(TAG, "catchJsDownloadResourcesError");
		// A null activity skips the dialog, but the warning is still logged.
		if (activity != null) {
			showError(activity, activity.getString(R.string.msgJSDownloadResourcesError));
		}
	}

	private static void showError(final Activity activity, final String message) {
		// A null or finishing activity gets no dialog, so nothing is shown on a window that is
		// closing.
		if (activity == null || activity.isFinishing()) return;
		// Posting to the UI thread lets both catch methods be called from a script or background
		// thread.
		activity.runOnUiThread(() -> {
			// An exception while building or showing the dialog is logged and caught, so a failing
			// dialog only adds a log line.
			try {
				new CustomDialogBuilder(activity)
						.setTitle(activity.getString(R.string.jsErrorTitle))
						.setContent(message != null ? message : "")
						.setPositiveButton(com.belsaro.android.lib.R.string.ok, null)
						.show();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		});
	}
}
