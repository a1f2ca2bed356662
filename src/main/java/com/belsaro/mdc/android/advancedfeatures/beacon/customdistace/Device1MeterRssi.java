/*
 * Plain mutable holder filled from the beacon config JSON. toString joins its three fields with
 * spaces for logging.
 */
package com.belsaro.mdc.android.advancedfeatures.beacon.customdistace;

/**
 * RSSI measured at 1 metre by a phone model, one element of the JSON list in the beacon config.
 */
public class Device1MeterRssi {

    public String manufacturer;
    public String model;
    public float rssi;

    @Override
    public String toString() {
        return manufacturer + " " + model + " rssi: " + rssi;
    }
}
