/*
 * Static wrappers over android.util.Log that put TAG_PREFIX before every tag, so all library lines
 * share one filterable tag start.
 */
package com.belsaro.android.lib.log;

import android.util.Log;

/**
 * Logcat output of the library, under one tag prefix.
 */
public class GulliverLibLog {

	private static final String TAG_PREFIX = "GULLIVERLIB_";

	private GulliverLibLog() {
	}

	public static void d(String tag, String msg) {
		Log.d(TAG_PREFIX + tag, String.valueOf(msg));
	}

	/**
	 * Logs the error with the class of the object it happened in.
	 */
	public static void e(String tag, Object caller, Throwable e) {
		String where = caller == null ? "" : caller.getClass().getName() + ": ";
		// A null caller or throwable just drops that part: for a caller of class a.B and message
		// m, the text is "a.B: m".
		Log.e(TAG_PREFIX + tag, where + (e == null ? "" : e.getMessage()), e);
	}
}
