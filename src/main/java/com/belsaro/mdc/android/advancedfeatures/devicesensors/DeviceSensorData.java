/*
 * Abstract base for every sample type. Subclasses add their readings and pass the timestamp up to
 * this constructor.
 */
package com.belsaro.mdc.android.advancedfeatures.devicesensors;

/**
 * One sensor sample; ts is the unix time in milliseconds it was taken at.
 */
public abstract class DeviceSensorData {

	protected long ts;

	protected DeviceSensorData(long ts) {
		this.ts = ts;
	}

	public long getTs() {
		return ts;
	}
}
