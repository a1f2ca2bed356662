/*
 * The callback a BarcodeLibrary reports to: single codes, lists of codes, and torch changes.
 */
package com.belsaro.mdc.android.advancedfeatures.barcode;

import java.util.List;

/**
 * Scan results and torch changes of a BarcodeLibrary.
 */
public interface BarcodeLibraryCallback {

	void onBarcode(MBarcode barcode);

	void onBarcodes(List<MBarcode> barcodes);

	void onTorchOn();

	void onTorchOff();
}
