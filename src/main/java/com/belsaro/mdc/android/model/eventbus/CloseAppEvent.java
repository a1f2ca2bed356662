/*
 * Has no fields; posting an instance is the whole signal.
 */
package com.belsaro.mdc.android.model.eventbus;

/**
 * Posted when the app must close its screens (e.g. on an admin notification).
 */
public class CloseAppEvent {

	public CloseAppEvent() {
	}

}
