/*
 * Splits one string resource into trimmed HTML pages and steps through them with a single index.
 * The next button advances until the last page. There, next, skip and the back key all lead to
 * close. showPage has to run after every index change, since it alone refreshes the page text, the
 * next button label and whether skip shows.
 */
package com.belsaro.mdc.android.gui;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;

import java.util.ArrayList;

/**
 * The intro pages shown on the first start: the pages of the string "introspecs" (HTML texts
 * separated by "|"). Closing the intro sets the config "hideintro", so it is shown once.
 */
public class FrmIntro extends FrmModel {

	/**
	 * Pages in resource order. Blank pieces between separators are dropped, so "a||b" gives two
	 * pages, not three.
	 */
	private final ArrayList<String> mPages = new ArrayList<>();
	/**
	 * Index into mPages. It stays 0 when mPages is empty, and showPage covers that case by showing
	 * no text.
	 */
	private int mPage = 0;
	private TextView mLblPage;
	private Button mBtnNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_intro);

		for (String page : getString(R.string.introspecs).split("\\|")) {
			if (!StringUtils.trim(page).isEmpty()) {
				mPages.add(page.trim());
			}
		}

		mLblPage = findViewById(R.id.lblIntroPage);
		mBtnNext = findViewById(R.id.btnIntroNext);
		Button btnSkip = findViewById(R.id.btnIntroSkip);
		mBtnNext.setOnClickListener(v -> {
			// With no pages, size - 1 is -1, so the first tap closes just as it does on the last
			// page.
			if (mPage < mPages.size() - 1) {
				mPage++;
				showPage();
			} else {
				close();
			}
		});
		btnSkip.setOnClickListener(v -> close());
		hideHomeButton();
		showPage();
	}

	private void showPage() {
		mLblPage.setText(mPages.isEmpty() ? "" : Html.fromHtml(mPages.get(mPage)));
		mBtnNext.setText(mPage < mPages.size() - 1 ? R.string.lblIntroNext : R.string.lblIntroDone);
		// Skip is hidden on the last page, where the next button already reads as done and closes.
		findViewById(R.id.btnIntroSkip).setVisibility(mPage < mPages.size() - 1 ? View.VISIBLE : View.GONE);
	}

	private void close() {
		AppConfig.getInstance().setValue("hideintro", true);
		finish();
	}

	@Override
	public void onBackPressed() {
		close();
	}

	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}
}
