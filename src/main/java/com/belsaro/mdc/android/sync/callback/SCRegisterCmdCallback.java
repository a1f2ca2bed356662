/*
 * Ends a registration command: onSuccess, or onFailure with an error such as ERR_REGISTER.
 */
package com.belsaro.mdc.android.sync.callback;

public interface SCRegisterCmdCallback {
    /** Failure type when the server answers the registration with an error code. */
    String ERR_REGISTER = "ERR_REGISTER";

    void onSuccess();
    void onFailure(String error);
}
