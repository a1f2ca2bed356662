/*
 * Signup body: user and password at the top level, with name, surname and image nested as a
 * ReqUserInfo object; all are fixed by the constructor.
 */
package com.belsaro.mdc.android.sync.model.request;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Richiesta di signup (POST /syncserver/signup).
 */
public final class ReqSignup extends JSONModel {

    private String user;
    private String pwd;
    private ReqUserInfo userInfo;

    public ReqSignup(final String user, final String pwd, final ReqUserInfo userInfo) {
        this.user = user;
        this.pwd = pwd;
        this.userInfo = userInfo;
    }
}
