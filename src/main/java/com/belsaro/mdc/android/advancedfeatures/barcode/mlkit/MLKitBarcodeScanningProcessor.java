/*
 * Sits between CameraSource and ML Kit: process hands an NV21 frame to a lazily created
 * BarcodeScanner and returns at once, with the result arriving later on the task's listeners. A
 * busy flag lets only one frame be in flight, and the complete listener clears it. On success
 * onBarcodes outlines the codes that match an overlay rule and passes the whole list on to the
 * listener. The rule list is used both by callers and by result callbacks, so it is only touched
 * while holding its own lock.
 */
package com.belsaro.mdc.android.advancedfeatures.barcode.mlkit;

import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.belsaro.mdc.android.advancedfeatures.barcode.mlkit.common.CameraSource;
import com.belsaro.mdc.android.advancedfeatures.barcode.mlkit.common.GraphicOverlay;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Runs the ML Kit barcode scanner over the camera frames, one frame at a time (frames arriving
 * while one is scanned are skipped). Detected codes go to the listener; codes matching an overlay
 * rule are outlined on the overlay with the rule's text and colours.
 */
public class MLKitBarcodeScanningProcessor implements CameraSource.FrameProcessor {

	private static final String LOG_TAG = "MLKitBarcodeScanning";

	private final MLKitBarcodeListener mListener;
	/**
	 * The first matching rule wins, so a rule's position in the list is its priority.
	 */
	private final List<MLKitBarcodeOverlay> mBarcodeOverlays = new ArrayList<>();
	/**
	 * True from the moment a frame is accepted until its scan task completes, whether it succeeds
	 * or fails.
	 */
	private final AtomicBoolean mBusy = new AtomicBoolean(false);
	/**
	 * Created on the first frame and closed by stop; the next frame after that creates a new one.
	 */
	private BarcodeScanner mScanner;

	public MLKitBarcodeScanningProcessor(MLKitBarcodeListener listener, List<MLKitBarcodeOverlay> barcodeOverlays) {
		mListener = listener;
		if (barcodeOverlays != null) {
			mBarcodeOverlays.addAll(barcodeOverlays);
		}
	}

	/**
	 * Adds an overlay rule before the others, so that it wins over the default one; a rule with the
	 * same pattern and regex flag is replaced.
	 */
	public void addBarcodeOverlay(String pattern, boolean regex, String text, String textColor, String overlayColor) {
		MLKitBarcodeOverlay overlay = new MLKitBarcodeOverlay(pattern, regex, text, textColor, overlayColor);
		synchronized (mBarcodeOverlays) {
			mBarcodeOverlays.remove(overlay);
			mBarcodeOverlays.add(0, overlay);
		}
	}

	public void removeBarcodeOverlay(String pattern, boolean regex) {
		synchronized (mBarcodeOverlays) {
			mBarcodeOverlays.remove(new MLKitBarcodeOverlay(pattern, regex, null, null, null));
		}
	}

	/**
	 * The first rule matching the code: a regex rule matches the whole code, any other rule
	 * matches an equal code. Null when none matches.
	 */
	MLKitBarcodeOverlay findBarcodeOverlay(String rawValue) {
		if (rawValue == null) return null;
		synchronized (mBarcodeOverlays) {
			for (MLKitBarcodeOverlay overlay : mBarcodeOverlays) {
				String pattern = overlay.getPattern();
				// A rule without a pattern never matches.
				if (pattern == null) continue;
				try {
					// For the regex "\\d+" the code "123" matches but "12a" does not; a plain rule
					// "ABC" matches only "ABC".
					if (overlay.isRegex() ? Pattern.matches(pattern, rawValue) : pattern.equals(rawValue)) {
						return overlay;
					}
				} catch (Exception e) {
					// A bad regex is logged and its rule skipped, so later rules can still match.
					Log.d(LOG_TAG, "invalid pattern " + pattern);
				}
			}
		}
		return null;
	}

	@Override
	public void process(byte[] nv21, int width, int height, int rotationDegrees, final GraphicOverlay graphicOverlay) {
		// One frame at a time
		if (!mBusy.compareAndSet(false, true)) {
			// A frame dropped here is not queued; the next frame from the camera is the next
			// chance.
			return;
		}
		try {
			if (mScanner == null) {
				mScanner = BarcodeScanning.getClient();
			}
			// Width and height are those of the raw buffer, and the rotation tells ML Kit how to
			// turn the image upright.
			InputImage image = InputImage.fromByteArray(nv21, width, height, rotationDegrees, InputImage.IMAGE_FORMAT_NV21);
			mScanner.process(image)
					.addOnSuccessListener(barcodes -> onBarcodes(barcodes, graphicOverlay))
					.addOnFailureListener(e -> Log.e(LOG_TAG, e.getMessage(), e))
					.addOnCompleteListener(task -> mBusy.set(false));
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			// If building the image or submitting it fails, no task exists to clear the flag, so
			// it is cleared here; otherwise every later frame would be dropped.
			mBusy.set(false);
		}
	}

	void onBarcodes(List<Barcode> barcodes, GraphicOverlay graphicOverlay) {
		if (graphicOverlay != null) {
			// Old outlines are cleared first, so when no code matches a rule the overlay ends up
			// empty.
			graphicOverlay.clear();
			for (Barcode barcode : barcodes) {
				MLKitBarcodeOverlay overlay = findBarcodeOverlay(barcode.getRawValue());
				if (overlay != null) {
					graphicOverlay.add(new MLKitBarcodeGraphic(graphicOverlay, barcode, overlay.getText(), overlay.getTextColor(), overlay.getOverlayColor()));
				}
			}
			graphicOverlay.postInvalidate();
		}
		if (mListener != null) {
			// All detected codes are reported, matched or not, including an empty list when
			// nothing was found.
			mListener.onBarcodes(barcodes);
		}
	}

	@Override
	public void stop() {
		// Called by CameraSource when this processor is replaced or released.
		if (mScanner != null) {
			mScanner.close();
			mScanner = null;
		}
	}
}
