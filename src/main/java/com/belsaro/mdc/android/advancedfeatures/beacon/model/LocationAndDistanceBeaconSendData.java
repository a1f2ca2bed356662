package com.belsaro.mdc.android.advancedfeatures.beacon.model;

import java.io.Serializable;

/**
 * One beacon sighting sent to the server (Gson, as a JSON array): the beacon ids, its RSSI and
 * computed distance, when it was seen, the extra data JSON (battery) and the type, "DISTANCE" or
 * "LOCATION".
 */
public class LocationAndDistanceBeaconSendData implements Serializable {
    /**
     * Changing this value breaks the deserialization of instances that were already serialized.
     */
    private static final long serialVersionUID = 5103927760315240618L;

    private String uuid = "";
    private String major = "";
    private String minor = "";
    private int rssi = 0;
    private double distance = 0;
    private long ts = 0;
    private String extra = "";
    private String type = "";

    public LocationAndDistanceBeaconSendData(String uuid, String major, String minor, int rssi, double distance, long ts, String extra, String type) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.distance = distance;
        this.ts = ts;
        this.extra = extra;
        this.type = type;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public long getTs() {
        return ts;
    }

    public String getType() {
        return type;
    }
}
