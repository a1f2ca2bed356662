/*
 * Unlike the other redirect callbacks, failure delivers the whole parsed RespRedirectLoginFailure
 * response instead of separate status and message strings.
 */
package com.belsaro.mdc.android.sync;

import com.belsaro.mdc.android.sync.model.RedirectLogin;
import com.belsaro.mdc.android.sync.model.response.RespRedirectLoginFailure;

/**
 * Result of a login redirect request (/redirect/login).
 */
abstract class SCRedirectLoginCallback {
    abstract void onSuccess(RedirectLogin redirectLogin);
    abstract void onFailure(RespRedirectLoginFailure redirectLoginFailure);
}
