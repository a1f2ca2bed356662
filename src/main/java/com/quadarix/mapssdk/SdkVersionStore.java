/*
 * Reads and writes one private SharedPreferences file, named by PREFERENCES, through static
 * helpers that take a Context. It stores the SDK version name and code, and one validity entry per
 * API key. Any reader of these values must open the same file name.
 */
package com.quadarix.mapssdk;

import android.content.Context;
import android.content.SharedPreferences;

/** Settings the SDK keeps between runs: the last SDK version, and API keys found invalid. */
final class SdkVersionStore {
    static final String PREFERENCES = "com.quadarix.mapssdk.SettingsSharedPreferences";

    private SdkVersionStore() {
    }

    static void saveSdkVersion(Context context, String version, int versionCode) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so readers in the same process see the new values right away.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("MISDKVersion", version).putInt("MISDKVersionCode", versionCode).apply();
    }

    /** Marks the key invalid; QuadaRix.isAPIKeyValid() reads it. */
    static void saveInvalidApiKey(Context context, String apiKey) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Each key gets its own boolean entry, named by appending the key to "APIKeyValidity_";
        // only false is ever written here.
        preferences.edit().putBoolean("APIKeyValidity_" + apiKey, false).apply();
    }
}
