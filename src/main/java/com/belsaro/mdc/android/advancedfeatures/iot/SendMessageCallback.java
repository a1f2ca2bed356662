/*
 * Listener told whether an IoT send went through; success carries no data.
 */
package com.belsaro.mdc.android.advancedfeatures.iot;

/**
 * Result of sending an IoT message; the failure carries an error code (CONNECTION, GENERAL,
 * ERR_MQTT).
 */
public interface SendMessageCallback {
	void onSuccess();
	void onFailure(String error);
}
