package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.mdc.android.util.DateTimeUtil;

/**
 * Contains all geo-data to send to server.
 */
public class LocationData extends JSONModel {
	
	public static final int LOCATION_TYPE_GPS = 1;
	public static final int LOCATION_TYPE_NETWORK = 2;
	
	private static final long serialVersionUID = 9171974784207535L;

	// Latitude
	private double latitude;
	// Longitude
	private double longitude;
	// Altitude
	private double altitude;
	// Speed
	private double speed;
	// Accuracy
	private double horizontalAccuracy;
	private double verticalAccuracy;
	// Time
	private long millis;	// unixtime in millis
	// RawNMEA
	private String nmeaSentence;
	// Provider
	private String provider;
	// Extra Info
	private StringBuilder extraInfo;
	// hidden
	private boolean hidden = false;

	/**
	 * Argument order: hidden sits between speed and the accuracies, and extraInfo comes before
	 * provider.
	 */
	public LocationData(long time, double lat, double lng, double alt,
			double speed, boolean hidden, double horizontalAccuracy,
			double verticalAccuracy, String nmea, String extraInfo,
			String provider) {
		this.millis = time;
		this.latitude = lat;
		this.longitude = lng;
		this.altitude = alt;
		this.speed = speed;
		this.hidden = hidden;
		this.horizontalAccuracy = horizontalAccuracy;
		this.verticalAccuracy = verticalAccuracy;
		this.nmeaSentence = nmea;
		this.provider = provider;

		// Check for extra info
		if (extraInfo == null) {
			this.extraInfo = new StringBuilder("-");
		} else {
			this.extraInfo = new StringBuilder(extraInfo);
		}
	}

	/**
	 * @return altitude
	 */
	public double getAltitude() {
		return this.altitude;
	}

	/**
	 * @return hidden
	 */
	public boolean isHidden() {
		return this.hidden;
	}

	/**
	 * @return horizontalAccuracy
	 */
	public double getHorizontalAccuracy() {
		return this.horizontalAccuracy;
	}

	/**
	 * @return latitude
	 */
	public double getLatitude() {
		return this.latitude;
	}

	/**
	 * @return longitude
	 */
	public double getLongitude() {
		return this.longitude;
	}

	/**
	 * @return time
	 */
	public long getTime() {
		return this.millis;
	}

	/**
	 * @return nmeaSentence
	 */
	public String getNmeaSentence() {
		return this.nmeaSentence;
	}

	/**
	 * @return speed
	 */
	public double getSpeed() {
		return this.speed;
	}

	/**
	 * @return verticalAccuracy
	 */
	public double getVerticalAccuracy() {
		return this.verticalAccuracy;
	}

	/**
	 * @return extraInfo
	 */
	public String getExtraInfo() {
		return extraInfo.toString();
	}

	/**
	 * @return provider
	 */
	public String getProvider() {
		return this.provider;
	}

	/**
	 * @return location type derived from the provider, 0 if unknown
	 */
	public int getLocationType() {
		// Provider matching ignores case, so "GPS" gives 1 and "Network" gives 2. A null or any
		// other provider gives 0.
		if (provider != null) {
			if (provider.equalsIgnoreCase("gps")) {
				return LOCATION_TYPE_GPS;
			} else if (provider.equalsIgnoreCase("network")) {
				return LOCATION_TYPE_NETWORK;
			}
		}
		return 0;
	}

	/**
	 * Get Location String
	 *
	 * @return location as query string parameters
	 */
	public String getLocationString() {
		// Builds query parameters with no leading "?" and no URL encoding. dir, dm, lm and lms are
		// fixed at 0, and only horizontal accuracy is sent. Doubles print with a decimal point,
		// e.g. "lat=45.5&lng=9.25&alt=0.0&dir=0&sms=0.0&dm=0&dt=1000&lm=0&lms=0&acc=5.0&timezone="
		// followed by the timezone JSON.
		String loc = "";
		loc += "lat="   + getLatitude();
		loc += "&lng="  + getLongitude();
		loc += "&alt="  + getAltitude();
		loc += "&dir="   + "0";
		loc += "&sms="  + getSpeed();
		loc += "&dm=0";
		loc += "&dt="  + getTime();
		loc += "&lm=0";
		loc += "&lms=0";
		loc += "&acc=" + getHorizontalAccuracy();
		loc += "&timezone=" + DateTimeUtil.getTimeZoneJSon();
		return loc;
	}

	/**
	 * Get Model as String
	 */
	@Override
	public String toString() {

		// Returns exactly the location parameter string, so logging an instance shows neither the
		// NMEA sentence nor extraInfo.
		String call = "";

		// Add Location Data
		call += getLocationString();

		// Return called string
		return call;
	}
}
