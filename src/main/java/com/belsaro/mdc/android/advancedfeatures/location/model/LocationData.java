/*
 * An immutable snapshot of one position fix, holding time, coordinates, speed, accuracy, distance,
 * raw NMEA text and the provider name. getLocationType sorts the fix as GPS or network. It uses
 * the provider name when that name is gps or network. Otherwise it falls back to the accuracy
 * compared with a 20 m threshold. The class is Serializable, and serialVersionUID keeps stored or
 * sent copies compatible.
 */
package com.belsaro.mdc.android.advancedfeatures.location.model;

import android.location.LocationManager;

import java.io.Serializable;

public class LocationData implements Serializable {

    private static final long serialVersionUID = 917190974207531867L;


    public static final int LOCATION_TYPE_GPS 		= 1;
    public static final int LOCATION_TYPE_NETWORK 	= 2;

    /**
     * Used only when the provider is null or not gps/network. An accuracy of 20 m or more then
     * counts as network.
     */
    private static final int HIGH_ACCURANY_THRESHOLD_METERS 	= 20;

    private long millis;           		// Millis from Epoch
    private String timeZone;       		// Timezone
    private double latitude;       		// latitude
    private double longitude;      		// longitude
    private double altitude;       		// elevation
    private double speed;          		// speed in m/s
    private boolean hidden;        		// hidden
    private double accurancy;      		// accuracy in m
    private double distance;       		// distance in m
    private String nmeaSentence;
    private String provider;
    /**
     * Always non-null. The constructor turns a null argument into "-".
     */
    private StringBuilder extraInfo;// ExtraInfo (if required)

    public LocationData(long millis, String timeZone, double latitude, double longitude, double altitude, double speed, boolean hidden, double accurancy, double distance, String nmeaSentence, String extraInfo, String provider) {
        this.millis = millis;
        this.timeZone = timeZone;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.hidden = hidden;
        this.accurancy = accurancy;
        this.distance = distance;
        this.nmeaSentence = nmeaSentence;
        this.provider = provider;
        // A null extraInfo is stored as "-", so getExtraInfo and toString never show null.
        if (extraInfo == null){
            this.extraInfo = new StringBuilder("-");
        } else {
            this.extraInfo = new StringBuilder(extraInfo);
        }
    }

    public double getAltitude() {
        return altitude;
    }

    public boolean isHidden() {
        return hidden;
    }

    public double getAccurancy() { return accurancy; }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTime() {
        return millis;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getNmeaSentence() {
        return nmeaSentence;
    }

    public double getSpeed() {
        return speed;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * Returns a new String copied from the builder.
     */
    public String getExtraInfo() {
        return extraInfo.toString();
    }

    public String getProvider() {
        return provider;
    }

    /**
     * Examples: provider "GPS" gives 1, because the match ignores case. "network" gives 2.
     * Provider "fused" with accuracy 25 gives 2, since 25 >= 20. The same provider with accuracy
     * 12 gives 1.
     */
    public int getLocationType() {

        // Valore da restituire
        int rtn = LOCATION_TYPE_GPS;

        boolean useNetwork = false;
        // Controllo in base alla precisione se settare come GPS o rete
        if (provider != null) {
            if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                useNetwork = false;
            } else if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
                useNetwork = true;
            } else {
                useNetwork = (accurancy >= HIGH_ACCURANY_THRESHOLD_METERS);
            }
        } else {
            useNetwork = (accurancy >= HIGH_ACCURANY_THRESHOLD_METERS);
        }

        if (useNetwork){
            rtn = LOCATION_TYPE_NETWORK;
        } else {
            rtn = LOCATION_TYPE_GPS;
        }

        return rtn;
    }

    @Override
    public String toString() {
        return "LocationData{" +
                "millis=" + millis +
                ", timeZone='" + timeZone + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", altitude=" + altitude +
                ", speed=" + speed +
                ", hidden=" + hidden +
                ", accurancy=" + accurancy +
                ", distance=" + distance +
                ", nmeaSentence='" + nmeaSentence + '\'' +
                ", provider='" + provider + '\'' +
                ", extraInfo=" + extraInfo +
                '}';
    }
}
