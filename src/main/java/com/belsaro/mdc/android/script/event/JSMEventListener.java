/*
 * Parameters arrive as untyped varargs, so each handler must know, for each idMethod, how many
 * there are and of what types.
 */
package com.belsaro.mdc.android.script.event;

/**
 * Receives the UI events the script modules fire (ids in JSMEventID). The optional callback lets
 * the firing script thread wait until the UI thread has handled the event.
 */
public interface JSMEventListener {
	void onJSMEvent(int idMethod, JSMEventSynchronizeUICallback jsmEventSynchronizeUICallback, Object... params);
}
