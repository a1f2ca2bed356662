/*
 * Stateless static helpers. One maps the active network to the status codes of NetworkChangeEvent;
 * the other reduces a URL to its origin using the OkHttp HttpUrl parser.
 */
package com.belsaro.mdc.android.network.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belsaro.mdc.android.model.eventbus.NetworkChangeEvent;

import okhttp3.HttpUrl;

/**
 * Network helpers: the connection type and the base address of a URL.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * One of NetworkChangeEvent.NETWORK_STATUS_WIFI, NETWORK_STATUS_MOBILE or
     * NETWORK_STATUS_NOT_CONNECTED.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network, which gives
        // NOT_CONNECTED.
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
        if (activeNetwork != null && activeNetwork.isConnected()) {
            // Only TYPE_WIFI is tested; any other connected type, such as Ethernet, is reported as
            // mobile.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkChangeEvent.NETWORK_STATUS_WIFI;
            }
            return NetworkChangeEvent.NETWORK_STATUS_MOBILE;
        }
        return NetworkChangeEvent.NETWORK_STATUS_NOT_CONNECTED;
    }

    /**
     * Scheme, host and port of a URL: "http://127.0.0.1:8080/syncserver/login" gives
     * "http://127.0.0.1:8080". A text that is not an http(s) URL is returned as it is.
     */
    public static String getBaseUrl(String url) {
        // HttpUrl.parse returns null for text that is not an http or https URL, and that text is
        // then returned unchanged; a null url returns null.
        HttpUrl httpUrl = url != null ? HttpUrl.parse(url) : null;
        if (httpUrl == null) {
            return url;
        }
        boolean defaultPort = httpUrl.port() == HttpUrl.defaultPort(httpUrl.scheme());
        return httpUrl.scheme() + "://" + httpUrl.host() + (defaultPort ? "" : ":" + httpUrl.port());
    }
}
