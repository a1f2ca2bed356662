/*
 * Both methods carry no data, so callers learn only whether registration worked.
 */
package com.belsaro.mdc.android.app.callback.syncprocess;

/**
 * Outcome of the registration of the push messaging token on the server.
 */
public interface RegisterCmdCallback {

    void onSuccess();

    void onFailure();
}
