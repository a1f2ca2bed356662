/*
 * A single-method callback that receives each scanned code as text.
 */
package com.belsaro.mdc.android.advancedfeatures.barcode.intentbarcode;

/**
 * Receives the codes a built-in scanner broadcasts.
 */
public interface IntentBarcodeManagerListener {
	void onIntentBarcodeData(String data);
}
