/*
 * Single-method listener, so it can be given as a lambda.
 */
package com.belsaro.mdc.android.advancedfeatures.nfc;

/**
 * Receives what was read from a tag.
 */
public interface NfcCallback {
	void onNfcData(NfcData nfcData);
}
