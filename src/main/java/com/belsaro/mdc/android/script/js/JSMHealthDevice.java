/*
 * Connects page JavaScript to health devices. The script sets a minimum interval between
 * data-change events and asks for a device model to be connected. That request is passed on as a
 * JSMHealthDevice connect event carrying the model, the timeout and the current interval. The
 * public string constants name the supported model and the event types, and OxyData groups an
 * oximeter's plethysmogram and pulse readings.
 */
package com.belsaro.mdc.android.script.js;

import android.webkit.JavascriptInterface;

import com.belsaro.mdc.android.advancedfeatures.healthdevices.oxytometer.OxyPlethystogram;
import com.belsaro.mdc.android.advancedfeatures.healthdevices.oxytometer.OxyPulseOsPi;
import com.belsaro.mdc.android.advancedfeatures.healthdevices.oxytometer.blehw.oxy_adf_b06.Ble_ADF_B06;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.event.JSMEventID;
import com.belsaro.mdc.android.script.event.JSMEventListener;

import java.util.List;

/**
 * JavaScript Manager - Health Devices
 */
public class JSMHealthDevice extends AJSM {

    /**
     * Floor in milliseconds for the interval between data-change events.
     */
    private final static int MIN_ON_DATA_CHANGE_EVENT_TRIGGER_MILLIS = 500;
    private int mOnDataChangeEventTriggerMillis = MIN_ON_DATA_CHANGE_EVENT_TRIGGER_MILLIS;


    public static final String DEVICE_MODEL_OXY_ADF_B06 = "OXY_ADF_B06";

    public static final String EVENT_TYPE_ON_DATA_CAHANGED = "ON_DATA_CHANGED";
    public static final String EVENT_TYPE_ON_CONNECTED = "ON_CONNECTED";
    public static final String EVENT_TYPE_ON_DISCONNECTED = "ON_DISCONNECTED";
    public static final String EVENT_TYPE_ON_SCAN_TIMEOUT = "ON_SCAN_TIMEOUT";
    public static final String EVENT_TYPE_ON_ERROR = "ON_ERROR";

    private Ble_ADF_B06 Ble_ADF_B06;



    public JSMHealthDevice(JSEvaluator jsEvaluator, FrmMdcApp frmMdcApp, JSMEventListener listener) {
        super(jsEvaluator, frmMdcApp, listener);
    }



    /** Set the minimum time between two OnChangeEvent **/
    @JavascriptInterface
    public void setOnDataChangeEventTriggerMillis(int millis) {
        // Values under 500 are raised to 500: 100 becomes 500, while 1000 stays 1000.
        mOnDataChangeEventTriggerMillis = millis;
        if (mOnDataChangeEventTriggerMillis < MIN_ON_DATA_CHANGE_EVENT_TRIGGER_MILLIS) {
            mOnDataChangeEventTriggerMillis = MIN_ON_DATA_CHANGE_EVENT_TRIGGER_MILLIS;
        }
    }



    /** Connect to a Health Device by firing a health device event **/
    @JavascriptInterface
    public void connectDevice(String deviceModel, int timeOutSec) {
        // The interval is read when this is called, so setOnDataChangeEventTriggerMillis must come
        // before connectDevice to apply to that connection.
        fireJSMEvent(JSMEventID.EVENT_ID_JSMHEALTHDEVICE_CONNECT, null, deviceModel, timeOutSec, mOnDataChangeEventTriggerMillis);
    }





    public static final String getName() {
        return "JSMHealthDevice";
    }




    /**
     * Oxymeter data model.
     */
    public static class OxyData {
        /**
         * Both lists are package-visible and filled through the setters; either stays null if its
         * setter is never called.
         */
        List<OxyPlethystogram> plethystogramList;
        List<OxyPulseOsPi> pulseOsPisList;

        public void setPlethystogramList(List<OxyPlethystogram> plethystogramList) {
            this.plethystogramList = plethystogramList;
        }

        public void setPulseOsPisList(List<OxyPulseOsPi> pulseOsPisList) {
            this.pulseOsPisList = pulseOsPisList;
        }
    }


}
