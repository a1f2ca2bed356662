/*
 * Reads the display density and the UI language from an Android Context. Density is kept in a
 * static field, so constructing any instance or calling update() changes the value that every
 * static accessor returns. It stays 1.0 until resources are available.
 */
package com.quadarix.mapssdk;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

final class DeviceSettings {
    final static String logTag = "m";
    private static float density = 1.0f;

    final Resources resources;
    final Context context;

    public DeviceSettings(Context context) {
        this.context = context;
        resources = context.getResources();
        if (resources != null) {
            density = resources.getDisplayMetrics().density;
        }
    }

    final void update() {
        density = resources.getDisplayMetrics().density;
    }
    static float getDensity() { return density; }

    static float getScreenDensity() { return density; }
    /**
     * The cast truncates: density 2.75 and 10 pixels give 27.
     */
    static int scaleToPixels(int pixels) {
        return (int)(density * pixels);
    }

    final String getDeviceLanguage() {
        String lang = null;
        Resources resources = context.getResources();
        if (resources != null) {
            Configuration config = resources.getConfiguration();
            Locale locale;
            // On API 24 and above, the first entry of the configuration's locale list is used;
            // otherwise the single legacy locale is used. An empty language becomes null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = config.getLocales().get(0);
            }
            else {
                locale = config.locale;
            }

            lang = locale.getLanguage();

            if (TextUtils.isEmpty(lang)) {
                lang = null;
            }
        }
        return lang;
    }
}
