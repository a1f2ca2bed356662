/*
 * Success carries nothing; failure carries only an error message, no status.
 */
package com.belsaro.mdc.android.app.callback.syncprocess;

/**
 * Outcome of the upload of the user profile.
 */
public interface UpdateUserProfileCallback {

    void onSuccess();

    void onFailure(String error);
}
