/*
 * Package-private abstract callback. Success brings the parsed RedirectActivation, and failure
 * brings only a status string and an error message.
 */
package com.belsaro.mdc.android.sync;

import com.belsaro.mdc.android.sync.model.RedirectActivation;

/**
 * Result of an activation redirect request (/redirect/g-products, /token, /smart-vodafone).
 */
abstract class SCRedirectActivationCallback {
    abstract void onSuccess(RedirectActivation redirectActivation);
    abstract void onFailure(String status, String errorMsg);
}
