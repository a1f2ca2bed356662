package com.belsaro.mdc.android.advancedfeatures.iot;

/**
 * Result of IOTClient.sendMessage; error is "CONNECTION", "ERR_MQTT" or "GENERAL".
 */
public interface SendMessageCallback {
    void onSuccess();
    void onFailure(String error);
}
