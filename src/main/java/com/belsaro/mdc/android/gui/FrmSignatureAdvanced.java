/*
 * Disables saving until the licence check ends. The stored licence is asked for first. Only an
 * unusable one starts a recovery, and the recovery status decides whether the licence is read
 * again. Both outcomes go through runOnUiThread before touching views. save checks mLicensed as
 * well as relying on the button state.
 */
package com.belsaro.mdc.android.gui;

import android.app.Activity;
import android.os.Bundle;

import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.gui.dialog.MessageDialog;
import com.dalnedor.android.namirialfea.license.multilicense.License;
import com.dalnedor.android.namirialfea.license.multilicense.LicenseManager;
import com.dalnedor.android.namirialfea.license.multilicense.LicenseTaskEndStatus;

/**
 * The signature form used when the config "namirialpromocodefromstring" holds a promo code: it
 * signs like FrmSignature, but only with a valid licence for that promo code (read from the
 * device, else recovered once from the licence server). Without one it tells the user and closes
 * with RESULT_CANCELED.
 */
public class FrmSignatureAdvanced extends FrmSignature {

	private boolean mLicensed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.btnSignSave).setEnabled(false);

		final String promoCode = AppConfig.getInstance().getStringValue("namirialpromocodefromstring");
		LicenseManager.getInstance().getLicense(this, promoCode, license -> {
			if (isUsable(license)) {
				runOnUiThread(this::onLicensed);
			} else {
				LicenseManager.getInstance().recoveryLicense(this, promoCode, status -> {
					// Only OK and LICENSE_RECOVERED count as recovered. Any other status skips the
					// second read and ends in onNotLicensed.
					boolean recovered = status == LicenseTaskEndStatus.OK || status == LicenseTaskEndStatus.LICENSE_RECOVERED;
					License recoveredLicense = recovered ? LicenseManager.getInstance().getLicense(this, promoCode) : null;
					// The licence read after recovery must pass the same test as the first one.
					runOnUiThread(isUsable(recoveredLicense) ? this::onLicensed : this::onNotLicensed);
				});
			}
		});
	}

	private static boolean isUsable(License license) {
		// A licence counts only when it is present, not empty, not expired and not frozen.
		return license != null && !license.isEmpty() && !license.isExpired() && !license.isFrozen();
	}

	private void onLicensed() {
		mLicensed = true;
		findViewById(R.id.btnSignSave).setEnabled(true);
	}

	private void onNotLicensed() {
		showDialog(getString(R.string.msgSignatureLicenseNotValid), getString(R.string.ok), new MessageDialog.DialogCallback() {
			@Override
			public void onPositiveButton(String inputText) {
				// The form ends only after the user acknowledges the message.
				setFrmResult(Activity.RESULT_CANCELED, null);
				finish();
			}
		});
	}

	@Override
	protected void save() {
		// Without a licence, save does nothing and the form stays open.
		if (mLicensed) {
			super.save();
		}
	}
}
