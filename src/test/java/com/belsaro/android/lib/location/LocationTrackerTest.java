/*
 * Checks LocationTracker.quickFix with only the GPS provider. Without a kept position it listens,
 * reports the first fix and stops. Once a position exists, the next quickFix reports it at once,
 * flagged as the last known one. The anonymous subclass records each callback as latitude/flag.
 */
package com.belsaro.android.lib.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

	@Test
	public void quickFixGivesTheLastKnownPositionElseTheFirstFreshFix() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowLocationManager shadowLm = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		shadowLm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final List<String> found = new ArrayList<>();
		// Network and passive providers are off, so only the enabled GPS provider can deliver
		// fixes.
		TrackerSettings settings = new TrackerSettings().setUseNetwork(false).setUsePassive(false);
		LocationTracker tracker = new LocationTracker(context, settings) {
			@Override public void onLocationFound(LocationTracker t, Location location, boolean isLastKnowLocation) {
				found.add(location.getLatitude() + "/" + isLastKnowLocation);
			}
			@Override public void onTimeout(LocationTracker t) { found.add("timeout"); }
		};

		// no position kept: listens, takes the first fix and stops
		tracker.quickFix();
		shadowLm.simulateLocation(location(45.0));
		shadowLm.simulateLocation(location(46.0));
		// Running the main looper delivers the queued fixes, and only 45.0 is reported, so the
		// tracker stopped after the first.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[45.0/false]", found.toString());

		// a kept position is given at once
		tracker.quickFix();
		// The second quickFix reports 46.0, the latest simulated fix, as last known without
		// waiting for a new one.
		assertEquals("[45.0/false, 46.0/true]", found.toString());
	}

	private static Location location(double latitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(9.0);
		location.setTime(System.currentTimeMillis());
		return location;
	}
}
