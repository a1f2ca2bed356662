/*
 * Holds one long passed to the constructor and returned by getTs.
 */
package com.belsaro.mdc.android.model.eventbus;

public class RestartEvent {

	private long mTs;
	
	public RestartEvent(long ts) {
		mTs = ts;
	}
	
	public long getTs() {
		return mTs;
	}
	
}
