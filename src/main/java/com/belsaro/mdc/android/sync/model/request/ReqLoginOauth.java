/*
 * OAuth variant of the login body: a provider name and an identity token take the place of user
 * and password, while the activation code, last logged user, last app update and extraData tree
 * match ReqLogin. All values are fixed by the constructor.
 */
package com.belsaro.mdc.android.sync.model.request;

import com.google.gson.JsonElement;
import com.belsaro.android.lib.model.JSONModel;

/**
 * Richiesta di login con un provider oauth (POST /syncserver/login/oauth).
 */
public final class ReqLoginOauth extends JSONModel {

    private String authProvider;
    private String authIdToken;
    private String activationCode;
    private String lastLoggedUser;
    private String lastAppUpdate;
    private JsonElement extraData;

    public ReqLoginOauth(final String authProvider, final String authIdToken, final String activationCode, final String lastLoggedUser, final String lastAppUpdate, final JsonElement extraData) {
        this.authProvider = authProvider;
        this.authIdToken = authIdToken;
        this.activationCode = activationCode;
        this.lastLoggedUser = lastLoggedUser;
        this.lastAppUpdate = lastAppUpdate;
        this.extraData = extraData;
    }
}
