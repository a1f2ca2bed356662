/*
 * Static wrappers over android.util.Log for debug, info, warning and error output, with a global
 * developer-mode flag set from inside the package.
 */
package com.quadarix.mapssdk;

import android.util.Log;

/** Debug logger of the SDK. Developer mode (extra checks and logging) is off unless set. */
public final class dbglog {
    public static final String GENERAL_TAG = "QuadaRix: ";

    private static boolean developerMode = false;

    private dbglog() {
    }

    public static boolean isDeveloperMode() {
        return developerMode;
    }

    static void setDeveloperMode(boolean enabled) {
        developerMode = enabled;
    }

    public static void Log(String tag, String message) {
        // String.valueOf turns a null message into "null" before it reaches Log.
        Log.d(tag, String.valueOf(message));
    }

    public static void LogI(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void LogW(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void LogE(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void Assert(boolean condition, String message) {
        if (!condition) {
            // A failed assertion is only logged under GENERAL_TAG; nothing is thrown and execution
            // goes on.
            Log.e(GENERAL_TAG, "Assertion failed: " + message);
        }
    }
}
