/*
 * Profile update body: name, surname and image as in ReqUserInfo, plus extra. Unlike signup, these
 * values sit at the top level rather than in a nested object, and all four are fixed by the
 * constructor.
 */
package com.belsaro.mdc.android.sync.model.request;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Richiesta di aggiornamento del profilo (POST /syncserver/user/profile/update); extra is the profile's extra JSON as text.
 */
public final class ReqUpdateUserProfile extends JSONModel {

    private String name;
    private String surname;
    private String b64image;
    private String extra;

    public ReqUpdateUserProfile(final String name, final String surname, final String b64image, final String extra) {
        this.name = name;
        this.surname = surname;
        this.b64image = b64image;
        this.extra = extra;
    }
}
