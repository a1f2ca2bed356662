/*
 * Decides whether the SDK may go online by combining a process-wide download switch with the
 * active network state from ConnectivityManager. The switch is static, so setAllowedToDownloadData
 * affects every caller until it is changed again.
 */
package com.quadarix.mapssdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class MPConnectivityUtils {
    private static boolean allowedToDownloadData = true;

    private MPConnectivityUtils() {
    }

    /** Online when downloading is allowed and the device has a connected network (true while the SDK has no context). */
    static boolean isOnline() {
        if (!allowedToDownloadData) {
            return false;
        }
        QuadaRix instance = QuadaRix.peekInstance();
        Context context = instance != null ? QuadaRix.getApplicationContextValue() : null;
        // With no SDK instance or application context the network state can't be checked, so the
        // answer is optimistic.
        if (context == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // A missing ConnectivityManager or no active network counts as offline.
        return info != null && info.isConnected();
    }

    static boolean isAllowedToDownloadData() {
        return allowedToDownloadData;
    }

    static void setAllowedToDownloadData(boolean allowed) {
        allowedToDownloadData = allowed;
    }
}
