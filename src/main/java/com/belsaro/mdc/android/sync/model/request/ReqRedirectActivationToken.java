/*
 * Activation redirect body in which a code replaces the user: session token, provider and code,
 * all fixed by the constructor.
 */
package com.belsaro.mdc.android.sync.model.request;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Richiesta di redirect per l'attivazione con codice (POST /redirect/token).
 */
public final class ReqRedirectActivationToken extends JSONModel {

    private String sesToken;
    private String provider;
    private String code;

    public ReqRedirectActivationToken(final String sesToken, final String provider, final String code) {
        this.sesToken = sesToken;
        this.provider = provider;
        this.code = code;
    }
}
