/*
 * A single-method callback that receives each code from a network scanner as text.
 */
package com.belsaro.mdc.android.advancedfeatures.barcode.ipbarcode;

/**
 * Receives the codes a network (TCP) scanner sends.
 */
public interface IpBarcodeManagerListener {
	void onIpBarcodeData(String data);
}
