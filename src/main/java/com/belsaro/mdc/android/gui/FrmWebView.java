/*
 * Reads the extras and sets the title only when one is given. It then sets up the WebView with its
 * own client, so followed links load inside the form, enables JavaScript, and applies zoom per the
 * extra with the zoom buttons never drawn. Finally it loads the URL, which is empty when no extras
 * arrive.
 */
package com.belsaro.mdc.android.gui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;

/**
 * Shows a web page (terms, privacy, ...) inside the app. Extras: "url", "title" and
 * "builtinzoom" (pinch zoom on or off).
 */
public class FrmWebView extends FrmModel {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_web_view);

		Bundle extras = getIntent().getExtras();
		String url = "";
		String title = "";
		boolean builtInZoom = false;
		if (extras != null) {
			url = StringUtils.trim((String) extras.getSerializable("url"));
			title = StringUtils.trim((String) extras.getSerializable("title"));
			Object zoom = extras.getSerializable("builtinzoom");
			// Only a Boolean true turns zoom on. A missing value or another type leaves it off.
			builtInZoom = (zoom instanceof Boolean) && (Boolean) zoom;
		}
		if (!title.isEmpty()) {
			setTitle(title);
		}

		WebView webView = findViewById(R.id.wvPage);
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(builtInZoom);
		// Pinch zoom, when enabled, works without on-screen buttons.
		webView.getSettings().setDisplayZoomControls(false);
		webView.loadUrl(url);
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
