/*
 * Status answer whose nested profile is a RespUserProfile, whereas UserStatus holds a UserProfile,
 * so moving the profile across needs a conversion; the expiry time and the flag map one to one.
 */
package com.belsaro.mdc.android.sync.model.response;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Rappresenta la risposta allo stato utente (wire twin of UserStatus)
 */
public final class RespUserStatus extends JSONModel {

    /** profilo utente */
    private RespUserProfile userProfile;

    /** scadenza della password (UTC, millisecondi) */
    private long passwordExpirationUtc;

    /** true se la password è scaduta */
    private boolean passwordExpired;

    public RespUserProfile getUserProfile() {
        return userProfile;
    }

    public long getPasswordExpirationUtc() {
        return passwordExpirationUtc;
    }

    public boolean getPasswordExpired() {
        return passwordExpired;
    }
}
