/*
 * Receives barcode scans that arrive as broadcast intents and passes the string extra to a single
 * listener. open registers a receiver for the configured action and reads the configured extra
 * key, dropping any earlier receiver first. close unregisters it. The singleton keeps the context
 * from the first getInstance call. The receiver suppresses quick repeats of the same scan.
 */
package com.belsaro.mdc.android.advancedfeatures.barcode.intentbarcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belsaro.mdc.android.log.Logger;

public class IntentBarcodeManager {
	
	private static IntentBarcodeManager instance = null;
	
	private Context mContext = null;
	private BarcodeBroadcastReceiver mBarcodeBroadcastReceiver = null;
	private IntentBarcodeManagerListener mIntentBarcodeManagerListener = null;

	
	private IntentBarcodeManager(Context context) {
		mContext = context;
	}
	
	public static IntentBarcodeManager getInstance(Context context) {
		// Only the context passed on the first call is kept; later arguments are ignored.
		if(instance == null)
			instance = new IntentBarcodeManager(context);
		
		return instance;
	}

	
	public void open(IntentBarcodeParams ibp) {

		// Unregisters any earlier receiver so a repeated open does not leave two receivers
		// delivering the same scan.
		close();
		
		try {

			// Get parameters
			String dataKey = ibp.getDatakey();
			String action = ibp.getAction();
			
			// Build and register receiver
			mBarcodeBroadcastReceiver = new BarcodeBroadcastReceiver(dataKey);
			IntentFilter filter = new IntentFilter();
			filter.addAction( action );
			mContext.registerReceiver( mBarcodeBroadcastReceiver, filter );
			
		} catch(Exception e) {
			Logger.e( e );
		}
		
	}
	
	public void setIntentBarcodeManagerListener(IntentBarcodeManagerListener listener) {
		mIntentBarcodeManagerListener = listener;
	}
	
	public void close() {
		
		try {
			// The field keeps the old receiver after unregistering, so a repeated close
			// unregisters again, and whatever that throws is ignored.
			if(mBarcodeBroadcastReceiver != null)  mContext.unregisterReceiver(mBarcodeBroadcastReceiver);
		} catch(Throwable t) {
			;// Ignore exception
		}
	}



	private class BarcodeBroadcastReceiver extends BroadcastReceiver {

		private static final int MIN_SCAN_INTERVAL_MILLIS = 1000;

		private final Object _sync = new Object();
		private String mDataKey = "";
		private long mLastScanMillis = 0;
		private String mLastScanData = "";
	
		public BarcodeBroadcastReceiver(String datakey) {
			mDataKey = datakey;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Without a listener, scans are dropped and the last-scan state is not updated.
			if(mIntentBarcodeManagerListener != null) {

				synchronized (_sync) {
					String data = intent.getStringExtra( mDataKey );
					if(data != null) {
						// Repeated scans of the same data are dropped within the minimum interval
						if(data.equalsIgnoreCase( mLastScanData )) {
							if(System.currentTimeMillis() - mLastScanMillis > MIN_SCAN_INTERVAL_MILLIS ) {
								mIntentBarcodeManagerListener.onIntentBarcodeData(data);
							}
						} else {
							mIntentBarcodeManagerListener.onIntentBarcodeData(data);
						}

						mLastScanMillis = System.currentTimeMillis();
						mLastScanData = data;
					}
				}

			}
			
		}
	}

}
