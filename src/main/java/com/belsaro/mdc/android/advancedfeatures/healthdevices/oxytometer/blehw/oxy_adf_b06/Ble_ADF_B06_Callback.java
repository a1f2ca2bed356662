/*
 * Listener for the oximeter link: connect and disconnect, a scan that timed out, and batches where
 * both packet lists arrive together in one call.
 */
package com.belsaro.mdc.android.advancedfeatures.healthdevices.oxytometer.blehw.oxy_adf_b06;

import com.belsaro.mdc.android.advancedfeatures.healthdevices.oxytometer.OxyPlethystogram;
import com.belsaro.mdc.android.advancedfeatures.healthdevices.oxytometer.OxyPulseOsPi;

import java.util.List;

/**
 * Events of the ADF-B06 oximeter connection.
 */
public interface Ble_ADF_B06_Callback {
	void onConnected();
	void onDisconnected();
	void onScanTimeout();
	void onDataChange(List<OxyPulseOsPi> pulseOsPiList, List<OxyPlethystogram> plethystogramList);
}
