/*
 * Contract for a camera barcode scanner. A caller sets the callback, creates, pauses, resumes and
 * destroys the camera, switches the torch, and adds or removes overlay rules keyed by their
 * pattern; results come back through BarcodeLibraryCallback.
 */
package com.belsaro.mdc.android.advancedfeatures.barcode;

/**
 * A camera barcode scanner (ML Kit or ZXing) as used by the barcode form.
 */
public interface BarcodeLibrary {

	/**
	 * Barcode formats reported with each scan; format() is the name handed to scripts.
	 */
	enum BarcodeFormat {
		QR_CODE, AZTEC, CODE_128, CODE_39, CODE_93, CODABAR, DATA_MATRIX, EAN_13, EAN_8, ITF,
		PDF_417, UPC_A, UPC_E, MAXICODE, RSS_14, RSS_EXPANDED, UPC_EAN_EXTENSION;

		public String format() {
			// The constant's own name is the format text, e.g. "QR_CODE".
			return name();
		}
	}

	void setCallback(BarcodeLibraryCallback callback);

	void createCamera(boolean useFrontCamera, boolean isBulkMode);

	void pauseCamera();

	void resumeCamera();

	void destroyCamera();

	void setTorchOn();

	void setTorchOff();

	void addBarcodeOverlay(String barcodePattern, int type, String text, String textColor, String overlayColor);

	void removeBarcodeOverlay(String barcodePattern);
}
