/*
 * Call setValue before release, because release ends the wait.
 */
package com.belsaro.mdc.android.script.event;

/**
 * Handed with a UI event so the handler can pass back a value and release the waiting script call.
 */
public interface JSMEventSynchronizeUICallback {
	void setValue(int value);
	void release();
}
