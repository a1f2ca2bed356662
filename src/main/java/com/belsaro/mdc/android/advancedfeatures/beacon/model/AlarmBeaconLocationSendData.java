/*
 * Serializable value holder for one alarm location fix: time, time zone, coordinates, speed,
 * accuracies and a hidden flag, plus free string extras. Its location type is always the constant
 * 40. The extras are rendered by getExtra into a brace-wrapped text, and toString uses that text.
 */
package com.belsaro.mdc.android.advancedfeatures.beacon.model;

import java.io.Serializable;
import java.util.HashMap;

public class AlarmBeaconLocationSendData implements Serializable {
    /**
     * Fixed so serialized instances stay readable across builds while the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 917190974207523467L;

    public static final int LOCATION_TYPE_ALARM = 40;

    private long mMillis = 0;
    private String mTimeZone = "";
    private double mLatitude = 0;
    private double mLongitude = 0;
    private double mAltitude = 0;
    private double mSpeed = 0;
    private boolean mHidden = false;
    private double mHorizontalAccuracy = 0F;
    private double mVerticalAccuracy = 0F;
    private HashMap<String, String> hmExtra = new HashMap<>();

    /**
     * Leaves every field at its zero or empty default and the extras map empty; fill it with the
     * setters.
     */
    public AlarmBeaconLocationSendData() { }

    public AlarmBeaconLocationSendData(long millis, String timezone, double lat, double lon, double alti, double speed, boolean hidden, double horizontalAccuracy, double verticalAccuracy) {
        this.mMillis = millis;
        this.mTimeZone = timezone;
        this.mLatitude = lat;
        this.mLongitude = lon;
        this.mAltitude = alti;
        this.mSpeed = speed;
        this.mHidden = hidden;
        this.mHorizontalAccuracy = horizontalAccuracy;
        this.mVerticalAccuracy = verticalAccuracy;
    }

    /**
     * Same key replaces the previous value, since extras are a HashMap.
     */
    public void addExtra(String key, String val) {
        hmExtra.put(key, val);
    }

    public long getMillis() {
        return mMillis;
    }

    public String getTimeZone() {
        return mTimeZone;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getAltitude() {
        return mAltitude;
    }

    public double getSpeed() {
        return mSpeed;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public double getHorizontalAccuracy() {
        return mHorizontalAccuracy;
    }

    public double getVerticalAccuracy() {
        return mVerticalAccuracy;
    }

    /**
     * Returns "" when there are no extras, otherwise entries in HashMap order as key:"value"
     * joined by ", ". For example, a single extra a→1 gives {a:"1"}. Keys are unquoted, and
     * neither keys nor values are escaped.
     */
    public String getExtra() {
        StringBuilder sb = new StringBuilder();
        if (hmExtra.size() > 0) {
            int i = 0;
            sb.append("{");
            for (String key : hmExtra.keySet()) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(key).append(":").append("\"").append(hmExtra.get(key)).append("\"");
                i++;
            }
            sb.append("}");
        }
        return sb.toString();
    }

    public void setMillis(long mMillis) {
        this.mMillis = mMillis;
    }

    public void setTimeZone(String mTimeZone) {
        this.mTimeZone = mTimeZone;
    }

    public void setLatitude(double mLatitude) {
        this.mLatitude = mLatitude;
    }

    public void setLongitude(double mLongitude) {
        this.mLongitude = mLongitude;
    }

    public void setAltitude(double mAltitude) {
        this.mAltitude = mAltitude;
    }

    public void setSpeed(double mSpeed) {
        this.mSpeed = mSpeed;
    }

    public void setHidden(boolean hidden) {
        this.mHidden = hidden;
    }

    public void setHorizontalAccuracy(double HorizontalAccuracy) {
        this.mHorizontalAccuracy = HorizontalAccuracy;
    }

    public void setVerticalAccuracy(double VerticalAccuracy) {
        this.mVerticalAccuracy = VerticalAccuracy;
    }

    /**
     * Always returns LOCATION_TYPE_ALARM, whatever the fields hold.
     */
    public int getLocationType() {
        return LOCATION_TYPE_ALARM;
    }

    @Override
    public String toString() {
        // Labelled "LocationData" rather than with the class name.
        return  "LocationData{" +
                "mMillis=" + mMillis +
                ", mTimeZone='" + mTimeZone + '\'' +
                ", mLatitude=" + mLatitude +
                ", mLongitude=" + mLongitude +
                ", mAltitude=" + mAltitude +
                ", mSpeed=" + mSpeed +
                ", mHidden=" + mHidden +
                ", mHorizontalAccuracy=" + mHorizontalAccuracy +
                ", mVerticalAccuracy=" + mVerticalAccuracy +
                ", hmExtra=" + getExtra() +
                '}';
    }
}
