/*
 * Receives a list of barcodes that ML Kit has detected.
 */
package com.belsaro.mdc.android.advancedfeatures.barcode.mlkit;

import com.google.mlkit.vision.barcode.Barcode;

import java.util.List;

public interface MLKitBarcodeListener {
    void onBarcodes(List<Barcode> barcodes);
}
