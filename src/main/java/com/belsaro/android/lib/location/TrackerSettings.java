/*
 * Mutable settings whose setters return this, for chaining. The tracker keeps this object, not a
 * copy, so providers and limits changed later take effect when it next reads them (at each
 * startListen, quickFix or timeout arming).
 */
package com.belsaro.android.lib.location;

/**
 * What a LocationTracker listens to: the providers (GPS, network, passive), the least time (ms)
 * and distance (m) between two updates, and the longest time (ms) to wait for one before
 * onTimeout (-1: no timeout).
 */
public class TrackerSettings {

	private boolean mUseGPS = true;
	private boolean mUseNetwork = true;
	private boolean mUsePassive = true;
	/**
	 * 5 * 60 * 1000 = 300000 ms, five minutes.
	 */
	private long mMinTimeBetweenUpdates = 5 * 60 * 1000L;
	private float mMetersBetweenUpdates = 100f;
	/**
	 * armTimeout checks for a value above 0, so any value of 0 or less disables the timeout, not
	 * just -1.
	 */
	private long mMaxTimeBetweenUpdates = -1L;

	public boolean shouldUseGPS() { return mUseGPS; }
	public TrackerSettings setUseGPS(boolean useGPS) { mUseGPS = useGPS; return this; }

	public boolean shouldUseNetwork() { return mUseNetwork; }
	public TrackerSettings setUseNetwork(boolean useNetwork) { mUseNetwork = useNetwork; return this; }

	public boolean shouldUsePassive() { return mUsePassive; }
	public TrackerSettings setUsePassive(boolean usePassive) { mUsePassive = usePassive; return this; }

	public long getMinTimeBetweenUpdates() { return mMinTimeBetweenUpdates; }
	public TrackerSettings setMinTimeBetweenUpdates(long millis) { mMinTimeBetweenUpdates = millis; return this; }

	public float getMetersBetweenUpdates() { return mMetersBetweenUpdates; }
	public TrackerSettings setMetersBetweenUpdates(float meters) { mMetersBetweenUpdates = meters; return this; }

	public long getMaxTimeBetweenUpdates() { return mMaxTimeBetweenUpdates; }
	public TrackerSettings setMaxTimeBetweenUpdates(long millis) { mMaxTimeBetweenUpdates = millis; return this; }
}
