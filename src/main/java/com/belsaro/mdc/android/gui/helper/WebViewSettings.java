/*
 * Static helper that applies one fixed set of WebSettings to a given web view. Call it before
 * loading content so that the page is loaded under these settings.
 */
package com.belsaro.mdc.android.gui.helper;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Settings shared by the app's content web views: JavaScript and DOM storage on, local files
 * readable, UTF-8 text, page fitted to the width, no caching.
 */
public final class WebViewSettings {

	private WebViewSettings() {}

	public static void applyDefaults(WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// Scripts may run, but they cannot open new windows on their own.
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setAllowContentAccess(true);
		settings.setLoadWithOverviewMode(true);
		// A wide viewport combined with overview mode makes the page start zoomed out to the
		// view's width. Pinch zoom stays available, without the on-screen zoom controls.
		settings.setUseWideViewPort(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	}
}
