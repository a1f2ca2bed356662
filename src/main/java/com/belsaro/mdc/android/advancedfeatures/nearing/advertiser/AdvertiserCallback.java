/*
 * Bluetooth LE advertise callback that logs whether advertising started, without logging the error
 * code or the settings in effect.
 */
package com.belsaro.mdc.android.advancedfeatures.nearing.advertiser;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.util.Log;

public class AdvertiserCallback extends AdvertiseCallback {

    public static String TAG = "CGAAdvertiseCallback";

    @Override
    public void onStartFailure(int errorCode) {
        Log.e(TAG,"onStartFailure");
    }

    @Override
    public void onStartSuccess(AdvertiseSettings settingsInEffect) {
        Log.i(TAG,"onStartSuccess");
    }
}
