/*
 * Reads the display rotation each time the orientation sensor reports movement, and calls
 * onScreenOrientationChanged only when the rotation in degrees differs from the last value seen.
 * enable must come first, because without a display every check returns immediately. disable stops
 * the sensor but keeps the display and the last rotation.
 */
package com.belsaro.mdc.android.gui.helper;

import android.content.Context;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * Tells when the screen's rotation changes (0, 90, 180, 270 degrees), also for a turn of 180
 * degrees that brings no configuration change. Reported once on enable and then on each change.
 */
public abstract class ScreenOrientationDetector {

	private final OrientationEventListener mListener;
	private Display mDisplay;
	/**
	 * -1 matches no degree value, so the first check after enable always reports.
	 */
	private int mLastRotation = -1;

	public ScreenOrientationDetector(Context context) {
		mListener = new OrientationEventListener(context) {
			@Override
			public void onOrientationChanged(int orientation) {
				checkRotation();
			}
		};
	}

	public abstract void onScreenOrientationChanged(int newScreenOrientation);

	public void enable(Display display) {
		mDisplay = display;
		// The reset makes every enable report the current rotation once, even if it has not
		// changed since the last disable.
		mLastRotation = -1;
		checkRotation();
		// On a device without an orientation sensor, only the initial report above is made.
		if (mListener.canDetectOrientation()) {
			mListener.enable();
		}
	}

	public void disable() {
		mListener.disable();
	}

	private void checkRotation() {
		if (mDisplay == null) return;
		int degrees;
		switch (mDisplay.getRotation()) {
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
			// ROTATION_0 and any unknown value both count as 0 degrees.
			default: degrees = 0;
		}
		if (degrees != mLastRotation) {
			mLastRotation = degrees;
			onScreenOrientationChanged(degrees);
		}
	}
}
