/*
 * Has no fields, so the event type alone is the signal to read the settings again.
 */
package com.belsaro.mdc.android.model.eventbus;

/**
 * Posted when the device's location settings may have changed (e.g. after the user was sent to
 * them), so that screens read them again.
 */
public class ChangedDeviceLocationSettingsEvent {

	public ChangedDeviceLocationSettingsEvent() {
	}

}
