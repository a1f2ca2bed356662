/*
 * Success carries nothing, and failure carries a status and an error string.
 */
package com.belsaro.mdc.android.sync.callback;

public interface SCChangePasswordCallback {
    void onSuccess();
    void onFailure(String status, String error);
}
