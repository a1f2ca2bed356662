/*
 * Request body carrying the account name with the old and new password; the fields are fixed by
 * the constructor and have no getters.
 */
package com.belsaro.mdc.android.sync.model.request;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Richiesta di cambio password (POST /syncserver/user/password/change).
 */
public final class ReqChangePassword extends JSONModel {

    private String user;
    private String oldPwd;
    private String newPwd;

    public ReqChangePassword(final String user, final String oldPwd, final String newPwd) {
        this.user = user;
        this.oldPwd = oldPwd;
        this.newPwd = newPwd;
    }
}
