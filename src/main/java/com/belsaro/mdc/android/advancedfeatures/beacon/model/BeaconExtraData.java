package com.belsaro.mdc.android.advancedfeatures.beacon.model;

/**
 * Extra data of a beacon sighting, sent as JSON: the battery level the beacon advertises.
 */
public class BeaconExtraData {

    private int batteryLevel;

    public BeaconExtraData(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
}
