/*
 * Activation redirect body with session token, provider and user, all fixed by the constructor;
 * unlike the activation body that also carries pwd, it sends no password.
 */
package com.belsaro.mdc.android.sync.model.request;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Richiesta di redirect per l'attivazione G-Products con e-mail (POST /redirect/g-products).
 */
public final class ReqRedirectActivationGProducts extends JSONModel {

    private String sesToken;
    private String provider;
    private String user;

    public ReqRedirectActivationGProducts(final String sesToken, final String provider, final String user) {
        this.sesToken = sesToken;
        this.provider = provider;
        this.user = user;
    }
}
