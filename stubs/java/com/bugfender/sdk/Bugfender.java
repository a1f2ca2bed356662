// Stand-in for the Bugfender remote-logging SDK's com.bugfender.sdk.Bugfender (a remote service; a plain
// stand-in): every call is accepted and nothing is sent anywhere.
package com.bugfender.sdk;

import android.content.Context;

public final class Bugfender {

    private Bugfender() {
    }

    public static void init(Context context, String appKey, boolean debug) {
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
