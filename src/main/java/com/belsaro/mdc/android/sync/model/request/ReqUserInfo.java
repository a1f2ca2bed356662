/*
 * Nested part of ReqSignup holding name, surname and image text, fixed by the constructor and with
 * no getters.
 */
package com.belsaro.mdc.android.sync.model.request;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Dati anagrafici inviati con il signup.
 */
public final class ReqUserInfo extends JSONModel {

    private String name;
    private String surname;
    private String b64image;

    public ReqUserInfo(final String name, final String surname, final String b64image) {
        this.name = name;
        this.surname = surname;
        this.b64image = b64image;
    }
}
