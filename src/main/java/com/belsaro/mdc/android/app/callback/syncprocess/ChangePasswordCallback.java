/*
 * onSuccess carries nothing; onFailure carries the server status and error text.
 */
package com.belsaro.mdc.android.app.callback.syncprocess;

/**
 * Outcome of a password change on the server.
 */
public interface ChangePasswordCallback {

    void onSuccess();

    void onFailure(String status, String error);
}
