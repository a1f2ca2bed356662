/*
 * Pairs an int event ID with a params array that is kept as the same reference, not copied.
 */
package com.belsaro.mdc.android.model.eventbus;

public class ScriptEvent {

	private int mJsmEventID;
	private Object[] mParams = null;
	
	public ScriptEvent(int jsmEventID, Object[] params) {
		mJsmEventID = jsmEventID;
		mParams = params;
	}
	
	public int getJsmEventID() {
		return mJsmEventID;
	}
	
	public Object[] getParams() {
		return mParams;
	}
	
}
