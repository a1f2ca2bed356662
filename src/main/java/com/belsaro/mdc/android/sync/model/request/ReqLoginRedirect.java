/*
 * Body of the login redirect request: it names an oauth provider and a provider, and carries the
 * app and session tokens, the area, the user and an extraData tree. All seven values are fixed by
 * the constructor and have no getters.
 */
package com.belsaro.mdc.android.sync.model.request;

import com.google.gson.JsonElement;
import com.belsaro.android.lib.model.JSONModel;

/**
 * Richiesta di redirect per la login (POST /redirect/login).
 */
public final class ReqLoginRedirect extends JSONModel {

    private String oauthProvider;
    private String appToken;
    private String sesToken;
    private String provider;
    private String area;
    private String user;
    private JsonElement extraData;

    public ReqLoginRedirect(final String oauthProvider, final String appToken, final String sesToken, final String provider, final String area, final String user, final JsonElement extraData) {
        this.oauthProvider = oauthProvider;
        this.appToken = appToken;
        this.sesToken = sesToken;
        this.provider = provider;
        this.area = area;
        this.user = user;
        this.extraData = extraData;
    }
}
