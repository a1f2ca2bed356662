/*
 * Answer of an activation redirect: where to sync, which area, the app token and, for token
 * activation, the auth provider and id token for the oauth login. Every field starts as an empty
 * string, so an instance built through the no-argument constructor reads "" rather than null for a
 * key the answer lacks.
 */
package com.belsaro.mdc.android.sync.model.response;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Rappresenta la risposta di una richiesta di redirect per l'attivazione
 * (wire twin of RedirectActivation)
 */
public final class RespRedirectActivation extends JSONModel {

    /** url del server di sincronizzazione */
    private String syncUrl = "";

    /** area dell'utente */
    private String syncArea = "";

    /** provider di autenticazione per la login oauth (attivazione con token) */
    private String authProvider = "";

    /** id token per la login oauth (attivazione con token) */
    private String authIdToken = "";

    /** token dell'applicazione */
    private String appToken = "";

    public String getSyncUrl() {
        return syncUrl;
    }

    public String getSyncArea() {
        return syncArea;
    }

    public String getAuthProvider() {
        return authProvider;
    }

    public String getAuthIdToken() {
        return authIdToken;
    }

    public String getAppToken() {
        return appToken;
    }
}
