package com.belsaro.mdc.android.sync.model.response;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Rappresenta la risposta alla login
 */
public final class RespLogin extends JSONModel {

    /** dati extra */
    private RespLoginExtraData loginExtraData;

    /** profilo utente */
    private RespUserProfile userProfile;

    /**
     * Restituisce il profilo utente
     * @return profilo utente
     */
    public RespUserProfile getUserProfile() {
        // May be null when the response carries no profile; RespModelToModel.getLogin checks for
        // that before converting.
        return userProfile;
    }

    /**
     * Restituisce i dati extra
     * @return dati extra
     */
    public RespLoginExtraData getLoginExtraData() {
        // May be null when the response carries no extra data.
        return loginExtraData;
    }
}
