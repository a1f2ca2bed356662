/*
 * Mirrors SCLoginCallback for signup: failure adds a SignupExtraData object beside the status and
 * message strings.
 */
package com.belsaro.mdc.android.sync;

import com.belsaro.mdc.android.sync.model.Signup;
import com.belsaro.mdc.android.sync.model.SignupExtraData;

/**
 * Result of one signup request (/syncserver/signup).
 */
abstract class SCSignupCallback {
    abstract void onSuccess(Signup signup);
    abstract void onFailure(String status, String errorMsg, SignupExtraData signupExtraData);
}
