/*
 * onSuccess receives the parsed Login model. onFailure receives the status and message strings
 * plus a LoginExtraData object with further details of the failed login.
 */
package com.belsaro.mdc.android.sync;

import com.belsaro.mdc.android.sync.model.Login;
import com.belsaro.mdc.android.sync.model.LoginExtraData;

/**
 * Result of one login request (SyncClient's _login and _loginOauth). Package-private steps of
 * SyncClient's callback chains, so the methods may be overridden without public.
 */
abstract class SCLoginCallback {
    abstract void onSuccess(Login login);
    abstract void onFailure(String status, String errorMsg, LoginExtraData loginExtraData);
}
