/*
 * Login request body: credentials, an activation code, the last logged user and the last app
 * update as text, plus a free extraData value. All values are fixed by the constructor; extraData
 * is a Gson tree, so it can hold a nested object rather than only text.
 */
package com.belsaro.mdc.android.sync.model.request;

import com.google.gson.JsonElement;
import com.belsaro.android.lib.model.JSONModel;

/**
 * Richiesta di login (POST /syncserver/login); extraData is a JSON object (SyncClient sends {} when there is none).
 */
public final class ReqLogin extends JSONModel {

    private String user;
    private String pwd;
    private String activationCode;
    private String lastLoggedUser;
    private String lastAppUpdate;
    private JsonElement extraData;

    public ReqLogin(final String user, final String pwd, final String activationCode, final String lastLoggedUser, final String lastAppUpdate, final JsonElement extraData) {
        this.user = user;
        this.pwd = pwd;
        this.activationCode = activationCode;
        this.lastLoggedUser = lastLoggedUser;
        this.lastAppUpdate = lastAppUpdate;
        this.extraData = extraData;
    }
}
