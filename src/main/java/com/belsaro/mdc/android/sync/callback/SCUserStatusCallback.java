/*
 * Delivers the fetched UserStatus, or a status and error on failure.
 */
package com.belsaro.mdc.android.sync.callback;

import com.belsaro.mdc.android.sync.model.UserStatus;

public interface SCUserStatusCallback {
    void onSuccess(UserStatus userStatus);
    void onFailure(String status, String error);
}
