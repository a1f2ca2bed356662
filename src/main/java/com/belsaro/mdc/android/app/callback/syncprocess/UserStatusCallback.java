/*
 * onSuccess gets the UserStatus model; onFailure gets the server's status and error text, with no
 * extra data.
 */
package com.belsaro.mdc.android.app.callback.syncprocess;

import com.belsaro.mdc.android.sync.model.UserStatus;

/**
 * Outcome of the user-status check: the server's status of the account, or the status and the
 * error of the refusal.
 */
public interface UserStatusCallback {

    void onSuccess(UserStatus userStatus);

    void onFailure(String status, String error);
}
