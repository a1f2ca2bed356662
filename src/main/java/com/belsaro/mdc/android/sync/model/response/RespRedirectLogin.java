/*
 * Answer of a login redirect: sync URL, area and app token, each starting as an empty string so
 * that a missing key reads as "" instead of null.
 */
package com.belsaro.mdc.android.sync.model.response;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Rappresenta la risposta di una richiesta di redirect per la login
 * (wire twin of RedirectLogin)
 */
public final class RespRedirectLogin extends JSONModel {

    /** url del server di sincronizzazione */
    private String syncUrl = "";

    /** area dell'utente */
    private String syncArea = "";

    /** token dell'applicazione */
    private String appToken = "";

    public String getSyncUrl() {
        return syncUrl;
    }

    public String getSyncArea() {
        return syncArea;
    }

    public String getAppToken() {
        return appToken;
    }
}
