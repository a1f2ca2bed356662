/*
 * Callback for changes to the live data manager's connection state.
 */
package com.quadarix.livesdk;

public interface OnLiveDataManagerStateChangedListener {
    void onLiveDataManagerStateChanged(LiveDataManagerState state);
}
