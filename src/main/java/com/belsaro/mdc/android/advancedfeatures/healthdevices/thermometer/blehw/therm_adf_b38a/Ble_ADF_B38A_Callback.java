/*
 * Listener for the thermometer link's connect, disconnect and scan-timeout events; it carries no
 * readings.
 */
package com.belsaro.mdc.android.advancedfeatures.healthdevices.thermometer.blehw.therm_adf_b38a;

/**
 * Events of the ADF-B38A thermometer connection.
 */
public interface Ble_ADF_B38A_Callback {
	void onConnected();
	void onDisconnected();
	void onScanTimeout();
}
