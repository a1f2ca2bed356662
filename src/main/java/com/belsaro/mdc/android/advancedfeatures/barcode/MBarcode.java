/*
 * An immutable, serializable pair holding a scanned code's text and its format name.
 */
package com.belsaro.mdc.android.advancedfeatures.barcode;

import java.io.Serializable;

/**
 * One scanned code: its text and its format name (BarcodeLibrary.BarcodeFormat.format(), empty
 * when the format is not known).
 */
public class MBarcode implements Serializable {

	private final String value;
	private final String format;

	public MBarcode(String value, String format) {
		this.value = value;
		this.format = format;
	}

	public String getValue() {
		return value;
	}

	public String getFormat() {
		return format;
	}

	@Override
	public String toString() {
		// Format first, e.g. "QR_CODE:hello"; a null field prints as "null".
		return format + ":" + value;
	}
}
