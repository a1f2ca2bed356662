// Stand-in for the Bugfender remote logging SDK: the served version (0.8.4) lacks enableCrashReporting(), which
// Logger calls. Only the members Logger calls; nothing is sent anywhere, the remote log lines are dropped.
package com.bugfender.sdk;

import android.content.Context;

public final class Bugfender {

    private Bugfender() {
    }

    public static synchronized void init(Context context, String appKey, boolean debug) {
    }

    public static void enableCrashReporting() {
    }

    public static void setDeviceString(String key, String value) {
    }

    public static void d(String tag, String message) {
    }

    public static void i(String tag, String message) {
    }

    public static void w(String tag, String message) {
    }

    public static void e(String tag, String message) {
    }

    public static void forceSendOnce() {
    }
}
