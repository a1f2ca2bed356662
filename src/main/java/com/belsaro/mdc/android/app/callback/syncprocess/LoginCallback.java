/*
 * Implemented by the caller of a login; on failure the extra data is a LoginExtraData model, not
 * plain text.
 */
package com.belsaro.mdc.android.app.callback.syncprocess;

import com.belsaro.mdc.android.sync.model.Login;
import com.belsaro.mdc.android.sync.model.LoginExtraData;

/**
 * Outcome of a login: the server's login data, or the status, the error and the extra data of
 * the refusal.
 */
public interface LoginCallback {

    void onSuccess(Login login);

    void onFailure(String status, String error, LoginExtraData extraData);
}
