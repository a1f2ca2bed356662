/*
 * Turns connectivity-change broadcasts into NetworkChangeEvent posts on the default greenrobot
 * EventBus. onReceive filters by action, asks NetworkUtil for the current status code and passes
 * it to the posting helper.
 */
package com.belsaro.mdc.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.eventbus.NetworkChangeEvent;
import com.belsaro.mdc.android.network.util.NetworkUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * Receiver for network status change
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

	private static final String TAG = "NETWORK_CHANGE_RECEIVER";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Logger.d(TAG, "Network changed onReceive");
		
		// Other actions, and intents with no action, are only logged; the action match ignores
		// case.
		if(intent.getAction() != null && intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
			
			int status = NetworkUtil.getConnectivityStatus(context);
			Logger.d(TAG, "Network changed: " + status);
			sendPushNotificationBroadcast(status);
		}
	}

	/**
	 *  Posts the new network status on the event bus
	 */
	private void sendPushNotificationBroadcast(int networkStatus) {
		// Subscribers registered for NetworkChangeEvent receive it on the thread their
		// subscription's ThreadMode selects.
		EventBus.getDefault().post(new NetworkChangeEvent(networkStatus));
	}
}
