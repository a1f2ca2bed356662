/*
 * Public-facing result of a login. Success gives the RedirectLogin, if any, together with the
 * Login model. Failure gives the status, the error message and the extra data.
 */
package com.belsaro.mdc.android.sync.callback;

import com.belsaro.mdc.android.sync.model.Login;
import com.belsaro.mdc.android.sync.model.LoginExtraData;
import com.belsaro.mdc.android.sync.model.RedirectLogin;

/**
 * Result of a login; redirectLogin is null for a login made without redirect, loginExtraData may be
 * null on failure.
 */
public interface SCLoginCompleteCallback {
    void onSuccess(RedirectLogin redirectLogin, Login login);
    void onFailure(String status, String error, LoginExtraData loginExtraData);
}
