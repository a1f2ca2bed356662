/*
 * Holds one integer code, stored without validation, so codes other than 1 and 2 pass through
 * unchanged.
 */
package com.belsaro.mdc.android.model.eventbus;

/**
 * Posted by the sync process: code 1 when a synchronisation starts, 2 when it ends.
 */
public class SyncEvent {

	private int mEventCode;

	public SyncEvent(int eventCode) {
		mEventCode = eventCode;
	}

	public int getEventCode() {
		return mEventCode;
	}

}
