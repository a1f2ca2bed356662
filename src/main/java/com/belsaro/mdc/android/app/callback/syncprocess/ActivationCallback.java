/*
 * onSuccess carries no data; onFailure carries the server's status and error text.
 */
package com.belsaro.mdc.android.app.callback.syncprocess;

/**
 * Outcome of a device activation (by token, code or credentials).
 */
public interface ActivationCallback {

    void onSuccess();

    void onFailure(String status, String error);
}
