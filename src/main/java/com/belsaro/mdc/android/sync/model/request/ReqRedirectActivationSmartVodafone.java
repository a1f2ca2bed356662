/*
 * Activation redirect body with session token, provider, user and password; it has the same shape
 * as the e-mail activation body plus pwd, and all values are fixed by the constructor with no
 * getters.
 */
package com.belsaro.mdc.android.sync.model.request;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Richiesta di redirect per l'attivazione con utente e password (POST /redirect/smart-vodafone).
 */
public final class ReqRedirectActivationSmartVodafone extends JSONModel {

    private String sesToken;
    private String provider;
    private String user;
    private String pwd;

    public ReqRedirectActivationSmartVodafone(final String sesToken, final String provider, final String user, final String pwd) {
        this.sesToken = sesToken;
        this.provider = provider;
        this.user = user;
        this.pwd = pwd;
    }
}
