/*
 * Immutable accelerometer sample. The constructor hands ts to DeviceSensorData and stores the
 * three axis values, which the getters return unchanged.
 */
package com.belsaro.mdc.android.advancedfeatures.devicesensors.accelerometer;

import com.belsaro.mdc.android.advancedfeatures.devicesensors.DeviceSensorData;

/**
 * One accelerometer sample: acceleration along x, y and z in m/s^2.
 */
public class AccelerometerData extends DeviceSensorData {

	private final float x;
	private final float y;
	private final float z;

	public AccelerometerData(long ts, float x, float y, float z) {
		super(ts);
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public float getX() { return x; }
	public float getY() { return y; }
	public float getZ() { return z; }
}
