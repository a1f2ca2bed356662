/*
 * Carries one keepScreenOn flag, fixed in the constructor because there is no setter.
 */
package com.belsaro.mdc.android.model.eventbus;

public class AdminAccessEvent {

	private boolean keepScreenOn = false;
	
	public AdminAccessEvent(boolean keepScreenOn) {
		this.keepScreenOn = keepScreenOn;
	}
	
	public boolean isKeepScreenOn() {
		return keepScreenOn;
	}
	
	
}
