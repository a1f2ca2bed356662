/*
 * Receives the end of a signup: on success the redirect data, the signup result and possibly a
 * login; on failure a status, an error and any extra data from the server.
 */
package com.belsaro.mdc.android.sync.callback;

import com.belsaro.mdc.android.sync.model.Login;
import com.belsaro.mdc.android.sync.model.RedirectSignup;
import com.belsaro.mdc.android.sync.model.Signup;
import com.belsaro.mdc.android.sync.model.SignupExtraData;

/**
 * Result of a signup; login is null when the server sent a verification code instead.
 */
public interface SCSignupCompleteCallback {
    void onSuccess(RedirectSignup redirectSignup, Signup signup, Login login);
    void onFailure(String status, String error, SignupExtraData signupExtraData);
}
