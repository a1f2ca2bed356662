/*
 * Immutable holder of a single battery value, set once in the constructor and read through
 * getBattery.
 */
package com.belsaro.mdc.android.advancedfeatures.beacon.model;

/**
 * Extra data read from a beacon's advertisement, sent as JSON with its distance or location
 * record: the battery level.
 */
public class BeaconExtraData {

    private final int battery;

    public BeaconExtraData(int battery) {
        this.battery = battery;
    }

    public int getBattery() {
        return battery;
    }
}
