/*
 * Ends a profile update: onSuccess, or onFailure with an error text.
 */
package com.belsaro.mdc.android.sync.callback;

public interface SCUpdateUserProfileCallback {
    void onSuccess();
    void onFailure(String error);
}
