/*
 * Picks a camera library in onCreate from the config, starts decoding, and filters every decoded
 * value in onBarcode. Kept values collect in mBarcodes, which the overridden finish() puts into
 * the result whatever closed the form. The camera follows onResume, onPause and onDestroy, and
 * script events arrive only while the form is resumed. In bulk mode each kept value also goes to
 * the static listener, which the opening form must set beforehand.
 */
package com.belsaro.mdc.android.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.belsaro.mdc.android.advancedfeatures.barcode.BarcodeLibrary;
import com.belsaro.mdc.android.advancedfeatures.barcode.BarcodeLibraryCallback;
import com.belsaro.mdc.android.advancedfeatures.barcode.MBarcode;
import com.belsaro.mdc.android.advancedfeatures.barcode.mlkit.MLKitBarcodeLibrary;
import com.belsaro.mdc.android.advancedfeatures.barcode.mlkit.MLKitBarcodeOverlay;
import com.belsaro.mdc.android.advancedfeatures.barcode.zxing.ZxingBarcodeLibrary;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.eventbus.ScriptEvent;
import com.belsaro.mdc.android.script.event.JSMEventID;
import com.belsaro.mdc.android.script.model.JSBarcodeOverlay;
import com.belsaro.mdc.android.util.BeepUtil;
import com.belsaro.android.lib.util.NumberUtils;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads barcodes with the camera (BarcodeLibrary: ML Kit when config "barcodelibrary" is MLKIT, else
 * ZXing) and returns them in "keyreturnbarcodes". Extras, the script's JSMUi.captureCameraBarcode
 * options: "keyfrontcamera", "keybulkmode" (the form stays open and hands each code it keeps to the
 * bulk listener; else the first code closes it), "keyskipcodes" (codes that are ignored), "keyvibrate"
 * (default true), "keyskipsamecode" (a code equal to the last kept one is ignored),
 * "keywaitfornextcode" (ms after a kept code during which codes are ignored), "keybarcodeoverlays"
 * (ML Kit's overlays). While open it carries out the script's ScriptEvents: its script panel (1061,
 * 1071, 1081), overlays (1310, 1320) and closing (1195).
 */
public class FrmBarcode extends FrmModel implements BarcodeLibraryCallback {

	/**
	 * Result extra holding the kept codes in reading order; it is put in the result even when the
	 * list is empty.
	 */
	public static final String KEY_RETURN_BARCODES = "keyreturnbarcodes";

	private static final int VIBRATE_MS = 200;

	/** Told of each code the form keeps in bulk mode, as it is read. */
	public interface BulkBarcodeListener {
		void onBulkBarcode(String barcode);
	}

	/**
	 * Static, so it outlives this activity instance and keeps whatever the caller set until that
	 * is reset to null.
	 */
	private static BulkBarcodeListener sBulkBarcodeListener = null;

	private BarcodeLibrary mBarcodeLibrary;
	private WebView mScriptPanel;
	/**
	 * Kept codes in reading order; the last element is the reference for the same-code check.
	 */
	private final ArrayList<String> mBarcodes = new ArrayList<>();
	private boolean mBulkMode = false;
	private boolean mVibrate = true;
	private boolean mSkipSameCode = false;
	private int mWaitForNextCodeMs = 0;
	/**
	 * Uses elapsedRealtime of the last kept code, so the wait window does not move when the wall
	 * clock changes.
	 */
	private long mLastCodeTime = 0;
	private ArrayList<String> mSkipCodes = null;

	/** Set by the form that opens this one in bulk mode; null stops the hand-over. */
	public static void setBulkBarcodeListener(BulkBarcodeListener listener) {
		sBulkBarcodeListener = listener;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_barcode);
		mScriptPanel = findViewById(R.id.wvBarcodeScriptPanel);
		boolean frontCamera = false;
		ArrayList<MLKitBarcodeOverlay> overlays = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			frontCamera = extras.getBoolean("keyfrontcamera", false);
			mBulkMode = extras.getBoolean("keybulkmode", false);
			mSkipCodes = extras.getStringArrayList("keyskipcodes");
			mVibrate = extras.getBoolean("keyvibrate", true);
			mSkipSameCode = extras.getBoolean("keyskipsamecode", false);
			mWaitForNextCodeMs = extras.getInt("keywaitfornextcode", 0);
			// The extra is expected to hold an ArrayList of MLKitBarcodeOverlay; when it is
			// absent, overlays stays null.
			overlays = (ArrayList<MLKitBarcodeOverlay>) extras.getSerializable("keybarcodeoverlays");
		}
		// Any other value selects ZXing; with ML Kit the ZXing view is hidden so that only the ML
		// Kit preview shows.
		if ("MLKIT".equals(AppConfig.getInstance().getStringValue(BARCODELIBRARY))) {
			findViewById(R.id.barcodeView).setVisibility(View.GONE);
			mBarcodeLibrary = new MLKitBarcodeLibrary(this, findViewById(R.id.barcodeViewMlkit),
					findViewById(R.id.barcodeViewMlkitGraphicOverlay), this, overlays);
		} else {
			mBarcodeLibrary = new ZxingBarcodeLibrary((DecoratedBarcodeView) findViewById(R.id.barcodeView), this);
		}
		// Decodes on: a code this form drops (skip list, same code, wait) must not stop the camera;
		// outside bulk mode the form closes itself at the first code it keeps.
		mBarcodeLibrary.createCamera(frontCamera, true);
	}

	@Override
	protected void onResume() {
		// Registered before the form counts as shown: the script's panel calls are posted again then
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		super.onResume();
		resumeAcquireBarcode();
	}

	@Override
	protected void onPause() {
		pauseAcquireBarcode();
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mBarcodeLibrary.destroyCamera();
		super.onDestroy();
	}

	public void pauseAcquireBarcode() {
		mBarcodeLibrary.pauseCamera();
	}

	public void resumeAcquireBarcode() {
		mBarcodeLibrary.resumeCamera();
	}

	/**
	 * The script's calls while the form is open (MdcAppJSMEventListenerImpl posts them); the panel's
	 * percentage and page come as text or as a number.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onScriptEvent(ScriptEvent event) {
		Object[] params = event.getParams();
		try {
			switch (event.getJsmEventID()) {
				case JSMEventID.EVENT_ID_JSMUI_SHOW_BARCODE_JSPANEL_PERC: {
					// perc is parsed with 0 as the fallback. For example, 40 on a root view 2000
					// pixels high gives 2000 * 40 / 100 = 800 pixels, and multiplying first keeps
					// the integer division exact enough.
					int perc = NumberUtils.convertStringToInteger(String.valueOf(params[0]), 0);
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mScriptPanel.getLayoutParams();
					layoutParams.height = getRootView().getHeight() * perc / 100;
					mScriptPanel.setLayoutParams(layoutParams);
					mScriptPanel.setVisibility(View.VISIBLE);
				}
				break;
				case JSMEventID.EVENT_ID_JSMUI_HIDE_BARCODE_JSPANEL:
					mScriptPanel.setVisibility(View.GONE);
					break;
				case JSMEventID.EVENT_ID_JSMUI_WRITE_BARCODE_JSPANEL:
					mScriptPanel.getSettings().setJavaScriptEnabled(true);
					mScriptPanel.loadUrl("file://" + StringUtils.trim(String.valueOf(params[0])));
					break;
				case JSMEventID.EVENT_ID_JSMUI_ADD_BARCODE_OVERLAY:
					// Parameters arrive as objects and are cast to String; a missing parameter or
					// one of the wrong type throws and is caught below.
					mBarcodeLibrary.addBarcodeOverlay((String) params[0], JSBarcodeOverlay.BARCODE_OVERLAY_TYPE_RECT,
							(String) params[1], (String) params[2], (String) params[3]);
					break;
				case JSMEventID.EVENT_ID_JSMUI_REMOVE_BARCODE_OVERLAY:
					mBarcodeLibrary.removeBarcodeOverlay((String) params[0]);
					break;
				case JSMEventID.EVENT_ID_JSMUI_CLOSE_CAPTURE_CAMERA_BARCODE:
					finish();
					break;
			}
		} catch (Exception e) {
			// ZXing has no overlays
			Logger.e(e);
		}
	}

	@Override
	public void onBarcode(MBarcode barcode) {
		String value = barcode.getValue();
		// A code is dropped with no effect when it has no value, when it is on the skip list, or
		// when the form is already closing, so codes after the first in single mode add nothing.
		if (value == null || isFinishing() || (mSkipCodes != null && mSkipCodes.contains(value))) {
			return;
		}
		long now = SystemClock.elapsedRealtime();
		// Both later filters need a previous kept code, so the first code always passes them. With
		// a 1000 ms wait, a code read 600 ms after the last kept one is dropped and one read at
		// 1200 ms is kept.
		if (!mBarcodes.isEmpty() && ((mSkipSameCode && value.equals(mBarcodes.get(mBarcodes.size() - 1)))
				|| now - mLastCodeTime < mWaitForNextCodeMs)) {
			return;
		}
		mLastCodeTime = now;
		mBarcodes.add(value);
		if (mVibrate) {
			new BeepUtil(this).vibrate(VIBRATE_MS);
		}
		// Outside bulk mode the first kept code closes the form. In bulk mode the listener is told
		// only when one is set, and the code is kept either way.
		if (!mBulkMode) {
			finish();
		} else if (sBulkBarcodeListener != null) {
			sBulkBarcodeListener.onBulkBarcode(value);
		}
	}

	@Override
	public void onBarcodes(List<MBarcode> barcodes) {
		// Each code of a multi-code frame goes through the same filters; outside bulk mode the
		// first kept one finishes the form and isFinishing() drops the rest.
		for (MBarcode barcode : barcodes) {
			onBarcode(barcode);
		}
	}

	@Override
	public void onTorchOn() {}

	@Override
	public void onTorchOff() {}

	/**
	 * The codes read so far go back to the caller, also when the form is closed by back or by script.
	 */
	@Override
	public void finish() {
		Intent data = new Intent();
		data.putStringArrayListExtra(KEY_RETURN_BARCODES, mBarcodes);
		// An empty list reports RESULT_CANCELED, so a caller can tell "nothing read" from a read.
		setFrmResult(mBarcodes.isEmpty() ? RESULT_CANCELED : RESULT_OK, data);
		super.finish();
	}

	@Override
	protected void onToolbarHomeClick() {
		finish();
	}

	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}
}
