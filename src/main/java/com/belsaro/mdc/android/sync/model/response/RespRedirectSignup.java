/*
 * Answer of a signup redirect, with only the sync URL and the area; both start as empty strings
 * and have no setters.
 */
package com.belsaro.mdc.android.sync.model.response;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Rappresenta la risposta di una richiesta di redirect per il signup
 * (wire twin of RedirectSignup)
 */
public final class RespRedirectSignup extends JSONModel {

    /** url del server di sincronizzazione */
    private String syncUrl = "";

    /** area dell'utente */
    private String syncArea = "";

    public String getSyncUrl() {
        return syncUrl;
    }

    public String getSyncArea() {
        return syncArea;
    }
}
