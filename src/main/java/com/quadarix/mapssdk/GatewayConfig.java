/*
 * Holds a gateway configuration mapped from JSON by Gson, with a list of backend URLs and a
 * session token, and prints both in toString.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

class GatewayConfig
{
    static final String TAG = "ak";

    @SerializedName("backendUrls")
    String[] backendUrls;

    @SerializedName("sessionToken")
    String token;

    @Override
    public String toString()
    {
        return "MPGateway{" +
                "mBackendUrls=" + Arrays.toString(backendUrls) +
                ", mSessionToken='" + token + '\'' +
                '}';
    }

}
