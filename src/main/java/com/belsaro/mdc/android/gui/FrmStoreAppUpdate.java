/*
 * Fills title and text from the extras or the default strings. It offers the store and, unless the
 * update is mandatory, a later button that simply finishes. mMandatory also changes the back key,
 * which then closes all activities instead of returning to the app. The home button is hidden, so
 * the buttons and the back key are the only ways out.
 */
package com.belsaro.mdc.android.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.log.Logger;

/**
 * Tells the user that a newer version is in the store (AppUpdater). Extras: "mandatory" (no way
 * past it but the store), "title" and "text" (empty: the default texts).
 */
public class FrmStoreAppUpdate extends FrmModel {

	/**
	 * Defaults to false, so missing extras give an update that can be skipped.
	 */
	private boolean mMandatory = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_store_app_update);

		Bundle extras = getIntent().getExtras();
		String title = "";
		String text = "";
		if (extras != null) {
			mMandatory = extras.getBoolean("mandatory", false);
			// Trimmed, so a title or text of spaces counts as empty and shows the default.
			title = StringUtils.trim(extras.getString("title"));
			text = StringUtils.trim(extras.getString("text"));
		}

		TextView lblTitle = findViewById(R.id.lblUpdateTitle);
		TextView lblText = findViewById(R.id.lblUpdateText);
		lblTitle.setText(title.isEmpty() ? getString(R.string.lblStoreUpdateTitle) : title);
		lblText.setText(text.isEmpty() ? getString(R.string.lblStoreUpdateText) : text);

		Button btnUpdate = findViewById(R.id.btnUpdate);
		Button btnLater = findViewById(R.id.btnLater);
		btnUpdate.setOnClickListener(v -> openStore());
		btnLater.setVisibility(mMandatory ? View.GONE : View.VISIBLE);
		btnLater.setOnClickListener(v -> finish());
		hideHomeButton();
	}

	private void openStore() {
		// This app's own package id, so the store opens on this app's page.
		String pkg = getPackageName();
		try {
			// The store app's link is tried first. If starting it throws, the catch opens the
			// store's web page for the same package.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
		} catch (Exception e) {
			Logger.e(e);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
		}
	}

	@Override
	public void onBackPressed() {
		if (mMandatory) {
			// A mandatory update closes the app instead of going back to it
			closeAllActivities();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}
}
