/*
 * Immutable, serializable record of one beacon sighting, built with a single constructor call and
 * read back only through getters.
 */
package com.belsaro.mdc.android.advancedfeatures.beacon.model;

import java.io.Serializable;

/**
 * A distance or location beacon reading as posted to /sync/beacon/locations: the beacon ids, its
 * RSSI, the computed distance in metres, the time it was seen (unix millis), the extra data JSON
 * (may be empty) and the record type (DISTANCE or LOCATION).
 */
public class LocationAndDistanceBeaconSendData implements Serializable {

    /**
     * uuid, major and minor together identify the beacon. All three are kept as strings.
     */
    private final String uuid;
    private final String major;
    private final String minor;
    private final int rssi;
    /**
     * The distance is a double in metres, kept beside the raw integer rssi.
     */
    private final double distance;
    private final long ts;
    private final String extraData;
    private final String type;

    /**
     * Stores every argument as given, with no null, empty or range checks. extraData and type are
     * passed through unchanged.
     */
    public LocationAndDistanceBeaconSendData(String uuid, String major, String minor, int rssi, double distance, long ts, String extraData, String type) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.distance = distance;
        this.ts = ts;
        this.extraData = extraData;
        this.type = type;
    }

    public String getUuid() { return uuid; }
    public String getMajor() { return major; }
    public String getMinor() { return minor; }
    public int getRssi() { return rssi; }
    public double getDistance() { return distance; }
    public long getTs() { return ts; }
    public String getExtraData() { return extraData; }
    public String getType() { return type; }
}
