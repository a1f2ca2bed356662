package com.belsaro.mdc.android.advancedfeatures.location.sync;

/**
 * Result of SyncLocationClient.sendLocationData; error is "CONNECTION" for a transport failure,
 * otherwise "GENERAL".
 */
public interface SendLocationCallback {
	void onSuccess();
	void onFailure(String error);
}
