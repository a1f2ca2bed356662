/*
 * Static checks on AppConfig that decide which barcode input is active. A KDC scanner counts as
 * active with a stored Bluetooth address or an attached USB device. The integrated scanner is
 * reached over a local socket when "internalbarcodetype" starts with "IP". When it starts with
 * "INTENT:", it is reached through broadcast intents whose parameters follow as JSON. The private
 * constructor allows only static use.
 */
package com.belsaro.mdc.android.advancedfeatures.barcode;

import com.belsaro.mdc.android.advancedfeatures.barcode.intentbarcode.IntentBarcodeParams;
import com.belsaro.mdc.android.advancedfeatures.barcode.kdcbarcode.KdcBarcodeManager;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.log.Logger;

public class BarcodeManager implements AppConfig.ParamsKeys {
	
	// Log TAG
	private final static String TAG = "BarcodeManager";
	// Types
	private static final String TYPE_IP = "IP";
	private static final String TYPE_INTENT = "INTENT:";
	
	
	private BarcodeManager() {
	}
	
	public static boolean isKdcBarcodeEnabled() {
		// Bluetooth or USB scanner enabled ?
		String btAddress = AppConfig.getInstance().getStringValue("kdcbtaddress");
		// Either source is enough, so an empty address with no attached USB device is the only
		// case that returns false.
		if(( btAddress!= null && btAddress.length() > 0) || KdcBarcodeManager.INSTANCE.hasAttachedUsbDevice() ) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isIntegratedBarcodeIPEnabled() {
		
		// Integrated scanner enabled ?
		String internalBarcodeType = AppConfig.getInstance().getStringValue( "internalbarcodetype" );
		if(internalBarcodeType != null && internalBarcodeType.length() > 0 && internalBarcodeType.startsWith( TYPE_IP )) {
			return true;
		} else {
			return false;
		}

	}

	public static boolean isIntegratedBarcodeEmulatedKeyboardEnabled() {
		// Integrated scanner enabled ?
		String internalBarcodeType = AppConfig.getInstance().getStringValue( "internalbarcodetype" );
		// This is the exact negation of the IP check, so it is also true when the type is unset or
		// starts with "INTENT:".
		if(internalBarcodeType == null || internalBarcodeType.length() <= 0  || !internalBarcodeType.startsWith( TYPE_IP )) {
			return true;
		} else {
			return false;
		}
	}

	public static IntentBarcodeParams isIntegratedBarcodeIntentEnabled() {
		
		IntentBarcodeParams intentParams = null;
		
		try {
			
			// Integrated scanner enabled ?
			String internalBarcodeType = AppConfig.getInstance().getStringValue( "internalbarcodetype" );
			if(internalBarcodeType != null && internalBarcodeType.length() > 0  && internalBarcodeType.startsWith( TYPE_INTENT )) {
				// For a value like "INTENT:{...}", everything after the seven-character prefix is
				// parsed as JSON.
				String parameters = internalBarcodeType.substring( TYPE_INTENT.length() );
				intentParams = IntentBarcodeParams.fromJson( parameters, IntentBarcodeParams.class );
			}
			
		} catch(Exception e) {
			// A parse failure is only logged, so a null result means either that intent mode is
			// not configured or that its JSON could not be read.
			Logger.d(TAG, "isIntegratedBarcodeIntentEnabled: " + e.getMessage());
		}
		
		return intentParams;
	}

}
