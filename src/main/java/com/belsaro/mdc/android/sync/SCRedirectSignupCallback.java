/*
 * Success yields a parsed RedirectSignup. Failure yields only a status and an error message, with
 * no extra data.
 */
package com.belsaro.mdc.android.sync;

import com.belsaro.mdc.android.sync.model.RedirectSignup;

/**
 * Result of a signup redirect request (/redirect/signup).
 */
abstract class SCRedirectSignupCallback {
    abstract void onSuccess(RedirectSignup redirectSignup);
    abstract void onFailure(String status, String errorMsg);
}
