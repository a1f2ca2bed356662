/*
 * Persists the MSAL access token and account id in one app-private SharedPreferences file and
 * checks whether the device has a usable network. The getters return null when a value was never
 * saved or after clearPrefs has emptied the file. Only AuthManager writes here in the shown code.
 */
package com.belsaro.mdc.android.advancedfeatures.msal;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

public class Utility {

    public static final String FILE_PREFS = "FilePrefs_IntuneMDC";
    public static final String TOKEN = "mstoken";
    public static final String AAD_ID = "msaadID";


    /**
     * MODE_PRIVATE keeps the file readable only by this app. The same file name is used for every
     * read, write and clear.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(FILE_PREFS, Context.MODE_PRIVATE);
    }

    static void clearPrefs(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.clear();
        editor.apply();
    }

    static void saveToken(Context context, String token) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(Utility.TOKEN, token);
        editor.apply();
    }

    static String getToken(Context context) { return getSharedPreferences(context).getString(Utility.TOKEN, null); }

    static void saveAadID(Context context, String aadId) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(Utility.AAD_ID, aadId);
        // commit writes to disk synchronously and returns a success flag that is ignored here. The
        // other writers use apply, which writes in the background.
        editor.commit();
    }

    static String getAadID(Context context) { return getSharedPreferences(context).getString(Utility.AAD_ID, null); }

    /**
     * Returns true only on API 23 or later, when the active network reports Wi-Fi or cellular
     * transport. On older releases, with no active network, or with other transports such as
     * Ethernet, it returns false.
     */
    public static boolean isOnline(Context context) {
        boolean hasWifi =false;
        boolean have3G =false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && connectivityManager != null) {
            // getNetworkCapabilities returns null when there is no active network, which the next
            // check turns into an offline result.
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if(networkCapabilities != null) {
                hasWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                have3G = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            }
        }
        return hasWifi || have3G;
    }
}
