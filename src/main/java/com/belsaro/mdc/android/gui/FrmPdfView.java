/*
 * Opens the file with the PDF core, wraps it in a page adapter inside a reader view added to the
 * layout, and releases view then core in onDestroy. If construction fails, the error is logged, a
 * toast is shown and the form ends. The fields may then still be null, which onDestroy checks
 * before releasing.
 */
package com.belsaro.mdc.android.gui;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mupdf.MuPDFCore;
import com.belsaro.mupdf.MuPDFPageAdapter;
import com.belsaro.mupdf.MuPDFReaderView;

import java.io.File;

/**
 * Shows the PDF file of the extra "pdffilepath" (a saved local copy, a downloaded document),
 * titled with its file name; a file that cannot be opened shows a message and closes the form.
 */
public class FrmPdfView extends FrmModel {

	private MuPDFCore mCore;
	private MuPDFReaderView mDocView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_pdf_view);

		Bundle extras = getIntent().getExtras();
		// A missing bundle or extra gives an empty path, and with it an empty title.
		String path = extras != null ? StringUtils.trim((String) extras.getSerializable("pdffilepath")) : "";
		setTitle(new File(path).getName());

		try {
			mCore = new MuPDFCore(this, path);
			mDocView = new MuPDFReaderView(this);
			mDocView.setAdapter(new MuPDFPageAdapter(this, mCore, null));
			((LinearLayout) findViewById(R.id.llPdfContent)).addView(mDocView);
		} catch (Exception e) {
			Logger.e(e);
			showToast(getString(R.string.msgPdfNotFound));
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// The view is destroyed before the core it reads pages from.
		if (mDocView != null) mDocView.destroy();
		if (mCore != null) mCore.destroy();
		super.onDestroy();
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
