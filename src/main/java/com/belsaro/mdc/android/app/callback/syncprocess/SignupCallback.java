/*
 * onSuccess hands over two models at once, the Signup and the Login that follows it; a failure
 * carries a SignupExtraData model besides status and error text.
 */
package com.belsaro.mdc.android.app.callback.syncprocess;

import com.belsaro.mdc.android.sync.model.Login;
import com.belsaro.mdc.android.sync.model.Signup;
import com.belsaro.mdc.android.sync.model.SignupExtraData;

/**
 * Outcome of a signup: the signup and the login that follows it, or the status, the error and the
 * extra data of the refusal.
 */
public interface SignupCallback {

    void onSuccess(Signup signup, Login login);

    void onFailure(String status, String error, SignupExtraData extraData);
}
