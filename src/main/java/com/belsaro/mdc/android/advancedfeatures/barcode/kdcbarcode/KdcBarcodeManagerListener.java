/*
 * Callbacks through which KdcBarcodeManager reports connection changes and trimmed scanner data.
 */
package com.belsaro.mdc.android.advancedfeatures.barcode.kdcbarcode;

public interface KdcBarcodeManagerListener {
    void onKdcConnected();
    void onKdcDisconnected();
    void onKdcData(String data);
}
