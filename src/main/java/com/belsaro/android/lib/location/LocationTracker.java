/*
 * A subclass supplies the two callbacks. startListen registers this object with each enabled
 * provider and arms a timeout, each fix re-arms it, and stopListen cancels both. quickFix answers
 * from stored positions when it can, and otherwise listens until one fresh fix arrives. Updates
 * and the timeout both run on the main looper, so the callbacks never run concurrently with each
 * other.
 */
package com.belsaro.android.lib.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports device positions from the platform LocationManager, through the providers the
 * TrackerSettings enable. Needs the location permission (a SecurityException otherwise).
 */
public abstract class LocationTracker implements LocationListener {

	private final LocationManager mLocationManager;
	private final TrackerSettings mSettings;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * One Runnable instance, so removeCallbacks cancels exactly the pending timeout; after it
	 * fires, nothing re-arms it until the next fix.
	 */
	private final Runnable mTimeout = () -> onTimeout(LocationTracker.this);
	private boolean mIsListening = false;
	private boolean mQuickFix = false;

	public LocationTracker(Context context, TrackerSettings settings) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mSettings = settings;
	}

	/** A position: a fresh one, or the newest one the device kept (isLastKnowLocation). */
	public abstract void onLocationFound(LocationTracker tracker, Location location, boolean isLastKnowLocation);

	/** No position came within the settings' max time between updates. */
	public abstract void onTimeout(LocationTracker tracker);

	private List<String> getProviders() {
		List<String> providers = new ArrayList<>();
		if (mSettings.shouldUseGPS()) providers.add(LocationManager.GPS_PROVIDER);
		if (mSettings.shouldUseNetwork()) providers.add(LocationManager.NETWORK_PROVIDER);
		if (mSettings.shouldUsePassive()) providers.add(LocationManager.PASSIVE_PROVIDER);
		return providers;
	}

	/** Listens on every enabled provider until stopListen. */
	@SuppressLint("MissingPermission")
	public void startListen() {
		// Settings changed after the first call apply only after stopListen and a new startListen.
		if (mIsListening) return;
		for (String provider : getProviders()) {
			// Providers that are disabled at this moment are skipped and are not added later. With
			// none enabled, listening is still marked and only the timeout can fire.
			if (mLocationManager.isProviderEnabled(provider)) {
				mLocationManager.requestLocationUpdates(provider, mSettings.getMinTimeBetweenUpdates(),
						mSettings.getMetersBetweenUpdates(), this, Looper.getMainLooper());
			}
		}
		mIsListening = true;
		armTimeout();
	}

	public void stopListen() {
		mLocationManager.removeUpdates(this);
		mHandler.removeCallbacks(mTimeout);
		mIsListening = false;
		mQuickFix = false;
	}


	/**
	 * One position, as fast as possible: the newest last known position of the enabled
	 * providers if there is one, else the first fresh fix (then listening stops).
	 */
	@SuppressLint("MissingPermission")
	public void quickFix() {
		Location best = null;
		for (String provider : getProviders()) {
			Location location = mLocationManager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
		}
		if (best != null) {
			// No listening starts here, and the stored position may be of any age. Among providers
			// the newest by fix time wins, and the earlier provider wins a tie.
			onLocationFound(this, best, true);
			return;
		}
		// Set before startListen so that the first fix stops listening. If listening is already
		// running, startListen returns early and the running session ends at its next fix.
		mQuickFix = true;
		startListen();
	}

	private void armTimeout() {
		// Cancelling first makes the wait count from the last fix: with 30000 ms, fixes at 0 and
		// 20000 ms time out at 50000 ms unless another fix comes. A maximum of 0 or less arms
		// nothing.
		mHandler.removeCallbacks(mTimeout);
		if (mSettings.getMaxTimeBetweenUpdates() > 0) {
			mHandler.postDelayed(mTimeout, mSettings.getMaxTimeBetweenUpdates());
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// stopListen runs before the callback, so onLocationFound may call startListen or quickFix
		// again and register anew.
		if (mQuickFix) stopListen(); else armTimeout();
		onLocationFound(this, location, false);
	}

	@Override public void onStatusChanged(String provider, int status, Bundle extras) {}
	@Override public void onProviderEnabled(String provider) {}
	@Override public void onProviderDisabled(String provider) {}
}
