/*
 * Listener fed by a sensor source. Samples arrive as a list, so one call can carry several
 * readings.
 */
package com.belsaro.mdc.android.advancedfeatures.devicesensors;

import java.util.List;

/**
 * Events of a device sensor: a batch of new samples, and start and stop of sensing.
 */
public interface DeviceSensorCallback {
	void onDataChange(List<DeviceSensorData> deviceSensorData);
	void onStartSensing();
	void onStopSensing();
}
