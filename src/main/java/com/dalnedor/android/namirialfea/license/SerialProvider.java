/*
 * Returns the deprecated Build.SERIAL value so that machine IDs computed from it before the
 * Android ID can be rebuilt.
 */
package com.dalnedor.android.namirialfea.license;

import android.content.Context;
import android.os.Build;

/**
 * The serial the machine IDs were made from before the Android ID.
 */
public final class SerialProvider {
    private SerialProvider() {
    }

    @SuppressWarnings("deprecation")
    public static String getOldSerial(Context context) {
        return Build.SERIAL;
    }
}
