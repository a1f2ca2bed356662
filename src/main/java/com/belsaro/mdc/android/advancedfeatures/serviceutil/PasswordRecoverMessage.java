/*
 * Holds the fields JSONModel serializes for a password recovery request; user and area stay empty
 * until setUser fills them.
 */
package com.belsaro.mdc.android.advancedfeatures.serviceutil;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Request of a password recovery message (JSON): the e-mail of the user and the area, filled in by
 * ServiceUtilClient, and the language the message should be written in.
 */
public class PasswordRecoverMessage extends JSONModel {

    private String user = "";
    private String area = "";
    private String lang;

    public PasswordRecoverMessage(String lang) {
        this.lang = lang;
    }

    /**
     * Package-private, so only code of this package, such as ServiceUtilClient, sets them.
     */
    void setUser(String user, String area) {
        this.user = user;
        this.area = area;
    }
}
