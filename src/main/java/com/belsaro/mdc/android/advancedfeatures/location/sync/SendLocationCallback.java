/*
 * Listener for one location upload. LocationService clears its store only in onSuccess.
 */
package com.belsaro.mdc.android.advancedfeatures.location.sync;

/**
 * Result of sending location records to the server; the failure carries an error code
 * (CONNECTION, GENERAL).
 */
public interface SendLocationCallback {
	void onSuccess();
	void onFailure(String error);
}
