/*
 * Signup redirect body: session token, provider, area and user, all fixed by the constructor;
 * unlike the login redirect body, it carries no app token.
 */
package com.belsaro.mdc.android.sync.model.request;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Richiesta di redirect per il signup (POST /redirect/signup).
 */
public final class ReqSignupRedirect extends JSONModel {

    private String sesToken;
    private String provider;
    private String area;
    private String user;

    public ReqSignupRedirect(final String sesToken, final String provider, final String area, final String user) {
        this.sesToken = sesToken;
        this.provider = provider;
        this.area = area;
        this.user = user;
    }
}
