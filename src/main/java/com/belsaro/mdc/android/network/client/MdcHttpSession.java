/*
 * Token holder filled only from JSON: it has no constructor arguments and no setters, so any token
 * missing from the answer stays null.
 */
package com.belsaro.mdc.android.network.client;

import com.belsaro.android.lib.model.JSONModel;

/**
 * The session of a login ({session:{...}} of the login and refresh answers), kept by
 * MdcHttpSessionCache: the access token goes in the bearer header, the refresh token renews it.
 */
public class MdcHttpSession extends JSONModel {

    private String accessToken;
    private String refreshToken;
    private String appToken;
    private String idToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getAppToken() {
        return appToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
