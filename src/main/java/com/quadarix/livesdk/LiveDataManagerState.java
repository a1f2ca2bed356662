/*
 * Connection states of the live data manager, sent to OnLiveDataManagerStateChangedListener.
 */
package com.quadarix.livesdk;

public enum LiveDataManagerState { CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED }
