/*
 * Holds the broadcast action and the name of the extra that carries the code for a scanner that
 * broadcasts its scans.
 */
package com.belsaro.mdc.android.advancedfeatures.barcode.intentbarcode;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Settings of a built-in scanner that broadcasts its scans, read from the config value
 * internalbarcodetype = "INTENT:{"action":"...","datakey":"..."}": the broadcast action and the
 * extra that holds the scanned text.
 */
public class IntentBarcodeParams extends JSONModel {

	/**
	 * Both fields start as empty strings rather than null.
	 */
	private String action = "";
	private String datakey = "";

	public String getAction() {
		return action;
	}

	public String getDatakey() {
		return datakey;
	}
}
