package com.belsaro.mdc.android.gui;

import android.content.Intent;
import android.os.Bundle;

import com.belsaro.mdc.android.advancedfeatures.barcode.BarcodeLibrary;
import com.belsaro.mdc.android.advancedfeatures.barcode.BarcodeLibraryCallback;
import com.belsaro.mdc.android.advancedfeatures.barcode.MBarcode;
import com.belsaro.mdc.android.advancedfeatures.barcode.zxing.ZxingBarcodeLibrary;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads barcodes with the camera (BarcodeLibrary) and returns them in "keyreturnbarcodes".
 * Extras: "keyonlyfetchandclose" (default true: the first accepted code closes the form, else it
 * reads on until closed), "keylastbarcodeasresult" (return only the last code read),
 * "keyacceptedbarcodes" (the script's skip list: codes that are ignored), "keystrictreadablechar" (drop codes
 * with characters that are not printable).
 */
public class FrmBarcode extends FrmModel implements BarcodeLibraryCallback {

	public static final String KEY_RETURN_BARCODES = "keyreturnbarcodes";

	private BarcodeLibrary mBarcodeLibrary;
	private final ArrayList<String> mBarcodes = new ArrayList<>();
	private boolean mOnlyFetchAndClose = true;
	private boolean mLastBarcodeAsResult = false;
	private boolean mStrictReadableChar = false;
	private ArrayList<String> mAcceptedBarcodes = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_barcode);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mOnlyFetchAndClose = extras.getBoolean("keyonlyfetchandclose", true);
			mLastBarcodeAsResult = extras.getBoolean("keylastbarcodeasresult", false);
			mStrictReadableChar = extras.getBoolean("keystrictreadablechar", false);
			mAcceptedBarcodes = extras.getStringArrayList("keyacceptedbarcodes");
		}
		mBarcodeLibrary = new ZxingBarcodeLibrary((DecoratedBarcodeView) findViewById(R.id.barcodeView), this);
		// Decodes on: a code this form drops (skip list, unreadable) must not stop the camera; the
		// form closes itself at the first code it keeps.
		mBarcodeLibrary.createCamera(false, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumeAcquireBarcode();
	}

	@Override
	protected void onPause() {
		pauseAcquireBarcode();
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

	@Override
	public void onBarcode(MBarcode barcode) {
		String value = barcode.getValue();
		if (value == null || isFinishing() || (mAcceptedBarcodes != null && mAcceptedBarcodes.contains(value))
				|| (mStrictReadableChar && !value.matches("\\p{Print}*"))) {
			return;
		}
		if (mLastBarcodeAsResult) {
			mBarcodes.clear();
		}
		mBarcodes.add(value);
		if (mOnlyFetchAndClose) {
			finish();
		}
	}

	@Override
	public void onBarcodes(List<MBarcode> barcodes) {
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
