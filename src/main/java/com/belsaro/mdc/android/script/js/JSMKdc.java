/*
 * Exposes a KDC barcode reader to WebView JavaScript by delegating to the KdcBarcodeManager
 * singleton. getKDCInfo reports the connected device as JSON, and the display methods clear the
 * reader's display, write to it or position its cursor, returning the manager's boolean result.
 */
package com.belsaro.mdc.android.script.js;

import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belsaro.mdc.android.advancedfeatures.barcode.kdcbarcode.KdcBarcodeManager;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.event.JSMEventListener;
import com.belsaro.mdc.android.script.model.JSKDCDevice;

public class JSMKdc extends AJSM {

    public JSMKdc(final JSEvaluator jsEvaluator, final FrmMdcApp frmMdcApp, final JSMEventListener listener) {
        super(jsEvaluator, frmMdcApp, listener);
    }



    @JavascriptInterface
    public String getKDCInfo() {

        // Returns "{}" when the device name is null or empty; otherwise returns pretty-printed
        // JSON of a JSKDCDevice built from that name.
        String connectedDeviceName = KdcBarcodeManager.INSTANCE.getConnectedDeviceName();
        JSKDCDevice jsKdcDevice = new JSKDCDevice(connectedDeviceName);
        String jsonKdcDevice = "{}";
        if(connectedDeviceName != null && !connectedDeviceName.isEmpty()){
            final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
            jsonKdcDevice = GSON.toJson(jsKdcDevice);
        }

        return jsonKdcDevice;
    }



    @JavascriptInterface
    public boolean clearDisplay() {
        return KdcBarcodeManager.INSTANCE.clearDisplay();
    }



    @JavascriptInterface
    public boolean setDisplayMessage(final String message) {
        return KdcBarcodeManager.INSTANCE.setDisplayMessage(message);
    }



    @JavascriptInterface
    public boolean setDisplayPosition(final int row, final int column) {
        return KdcBarcodeManager.INSTANCE.setDisplayPosition(row, column);
    }



    /**
     * Returns "JSMKDC", in upper case unlike the class name.
     */
    public static final String getName(){
        return "JSMKDC";
    }
}
