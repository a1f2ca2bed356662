/*
 * Builds the JavaScript source of one object literal by string concatenation. It mixes a numeric
 * constant read from JSBarcodeOverlay with fixed source-name strings.
 */
package com.belsaro.mdc.android.script.model;

/**
 * Constants the app hands to scripts, emitted as the JSConst lookup object so scripts compare
 * against names instead of bare values.
 */
public class JSConst extends AJSModel {

	@Override
	public String getScript(){
		String script = "";

		// The last entry has no trailing comma and the block ends with a blank line; adding a key
		// means putting a comma on the current last entry.
		script += "var JSConst = {\n";
		// Same value as JSBarcodeOverlay.BARCODE_OVERLAY_TYPE_RECT
		script += "      'BARCODE_OVERLAY_TYPE_RECT' : " + JSBarcodeOverlay.BARCODE_OVERLAY_TYPE_RECT + ",\n";
		// Sources passed as barcodeType to the q_barcodedata functions
		script += "      'BARCODE_SOURCE_CAMERA' : 'CAMERA',\n";
		script += "      'BARCODE_SOURCE_CAMERA_BULK' : 'CAMERA_BULK',\n";
		script += "      'BARCODE_SOURCE_CAMERA_CLOSE' : 'CAMERA_CLOSE',\n";
		script += "      'BARCODE_SOURCE_KDC' : 'KDC',\n";
		script += "      'BARCODE_SOURCE_INTEGRATED_IP' : 'INTEGRATED_IP',\n";
		script += "      'BARCODE_SOURCE_INTEGRATED_KEYBOARD' : 'INTEGRATED_KEYBOARD'\n";
		script += "};\n\n";

		return script;
	}
}
