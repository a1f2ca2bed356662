/*
 * Exposes the accelerometer to page JavaScript: the script can query, start and stop sensing by a
 * sensor-type string. Each accelerometer callback is forwarded to the script as a JSMDeviceSensor
 * callback event, tagged "accelerometer" plus a phase string. The constructor installs the
 * callback on the shared AccelerometerSensor instance, so it is in place before any startSensing
 * call from script.
 */
package com.belsaro.mdc.android.script.js;

import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belsaro.mdc.android.advancedfeatures.devicesensors.DeviceSensorCallback;
import com.belsaro.mdc.android.advancedfeatures.devicesensors.DeviceSensorData;
import com.belsaro.mdc.android.advancedfeatures.devicesensors.accelerometer.AccelerometerSensor;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.event.JSMEventID;
import com.belsaro.mdc.android.script.event.JSMEventListener;

import java.util.List;

public class JSMDeviceSensors extends AJSM {

    /**
     * Floor in milliseconds for the data-change interval; setOnDataChangeEventTriggerMillis raises
     * smaller values to this 500.
     */
    private final static int MIN_ON_DATA_CHANGE_EVENT_TRIGGER_MILLIS = 500;
    private int mOnDataChangeEventTriggerMillis = MIN_ON_DATA_CHANGE_EVENT_TRIGGER_MILLIS;

    /**
     * Serializes each batch of sensor readings into the JSON string that is passed as the event
     * payload.
     */
    private Gson gson = new GsonBuilder().create();


    /** Accelerometer Callback **/
    private final DeviceSensorCallback mAccelerometerCallback = new DeviceSensorCallback() {
        @Override
        public void onDataChange(List<DeviceSensorData> deviceSensorData) {
            // Readings go out as a JSON array string under the "data" phase; the start and stop
            // phases carry an empty payload instead.
            fireJSMEvent(JSMEventID.EVENT_ID_JSMDEVICESENSOR_EVENT_CALLBACK, null, "accelerometer", "data", gson.toJson(deviceSensorData));
        }

        @Override
        public void onStartSensing() {
            fireJSMEvent(JSMEventID.EVENT_ID_JSMDEVICESENSOR_EVENT_CALLBACK, null, "accelerometer", "start_sensing", "");
        }

        @Override
        public void onStopSensing() {
            fireJSMEvent(JSMEventID.EVENT_ID_JSMDEVICESENSOR_EVENT_CALLBACK, null, "accelerometer", "stop_sensing", "");
        }
    };


    public JSMDeviceSensors(JSEvaluator jsEvaluator, FrmMdcApp frmMdcApp, JSMEventListener listener) {
        super(jsEvaluator, frmMdcApp, listener);

        // Init Accelerometer Callback
        AccelerometerSensor.INSTANCE.setCallback(mAccelerometerCallback);
    }


    @JavascriptInterface
    public boolean isSensing(String sensorType) {
        // Only "accelerometer" is recognized, and any other type reports false rather than
        // failing; a null type throws, since switching on a null String raises
        // NullPointerException.
        switch(sensorType) {
            case "accelerometer" :
                return AccelerometerSensor.INSTANCE.isSensing();
            default :
                return false;
        }
    }


    @JavascriptInterface
    public void startSensing(String sensorType, int avgSamplingMs, int timeoutSec) {
        // Unknown sensor types are ignored without error; the sampling interval and timeout are
        // passed to the sensor unchanged.
        switch(sensorType) {
            case "accelerometer" :
                AccelerometerSensor.INSTANCE.startSensing(avgSamplingMs, timeoutSec);
                break;
        }
    }


    @JavascriptInterface
    public void stopSensing(String sensorType) {
        switch(sensorType) {
            case "accelerometer" :
                AccelerometerSensor.INSTANCE.stopSensing();
                break;
        }
    }



    @JavascriptInterface
    public void setOnDataChangeEventTriggerMillis(int millis) {
        // Values below the floor are clamped: 200 becomes 500, while 750 is kept as is.
        mOnDataChangeEventTriggerMillis = millis;
        if (mOnDataChangeEventTriggerMillis < MIN_ON_DATA_CHANGE_EVENT_TRIGGER_MILLIS) {
            mOnDataChangeEventTriggerMillis = MIN_ON_DATA_CHANGE_EVENT_TRIGGER_MILLIS;
        }
    }



    public static final String getName() {
        return "JSMDeviceSensors";
    }

}
