/*
 * Wraps a network type code; isConnected is true for every code except
 * NETWORK_STATUS_NOT_CONNECTED, including values outside the three constants.
 */
package com.belsaro.mdc.android.model.eventbus;

public class NetworkChangeEvent {

	public static final int NETWORK_STATUS_NOT_CONNECTED = 0;
	public static final int NETWORK_STATUS_WIFI = 1;
	public static final int NETWORK_STATUS_MOBILE = 2;
	
	private int mNetworkType;
	
	public NetworkChangeEvent(int networkType) {
		mNetworkType = networkType;
	}
	
	public int getNetworkType() {
		return mNetworkType;
	}

	public boolean isConnected() {
		return mNetworkType!=NETWORK_STATUS_NOT_CONNECTED;
	}
}
