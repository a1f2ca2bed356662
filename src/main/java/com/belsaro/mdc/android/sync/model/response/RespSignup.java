/*
 * Signup answer with the same two values as Signup but no constructor or setters, so an instance
 * not filled from JSON holds null extra data and false.
 */
package com.belsaro.mdc.android.sync.model.response;

import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.mdc.android.sync.model.SignupExtraData;

/**
 * Rappresenta la risposta al signup (wire twin of Signup)
 */
public final class RespSignup extends JSONModel {

    /** dati extra */
    private SignupExtraData signupExtraData;

    /** true se all'utente è stato inviato un codice di verifica (nessuna login) */
    private boolean verificationCodeSent;

    public SignupExtraData getSignupExtraData() {
        return signupExtraData;
    }

    public boolean isVerificationCodeSent() {
        return verificationCodeSent;
    }
}
