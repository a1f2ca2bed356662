/*
 * Public callback for activation. Failure gives plain status and error strings, and onLoginSuccess
 * delivers the resulting Login model.
 */
package com.belsaro.mdc.android.sync.callback;

import com.belsaro.mdc.android.sync.model.Login;
import com.belsaro.mdc.android.sync.model.RedirectActivation;

/**
 * Result of an activation: onRedirectSuccess comes first (with the sync server the redirect chose),
 * then either onLoginSuccess or onFailure.
 */
public interface SCActivationCallback {
    void onRedirectSuccess(RedirectActivation redirectActivation);
    void onLoginSuccess(Login login);
    void onFailure(String status, String error);
}
