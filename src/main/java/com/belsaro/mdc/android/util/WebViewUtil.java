/*
 * Tears a WebView down in a fixed order: out of its container, stop loading, clear its history and
 * child views, then destroy, which comes last because the view is unusable afterwards. Both entry
 * points accept null.
 */
package com.belsaro.mdc.android.util;

import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Frees a WebView that is no longer shown.
 */
public final class WebViewUtil {

	private WebViewUtil() {
	}

	/**
	 * Removes the WebView from its container, then destroys it.
	 */
	public static void destroyWebView(final ViewGroup container, final WebView webView) {
		// With no container given, the second overload still detaches the view through getParent.
		if (container != null && webView != null) {
			container.removeView(webView);
		}
		destroyWebView(webView);
	}

	/**
	 * Detaches the WebView from its parent, stops it and destroys it.
	 */
	public static void destroyWebView(final WebView webView) {
		if (webView == null) {
			return;
		}
		if (webView.getParent() instanceof ViewGroup) {
			((ViewGroup) webView.getParent()).removeView(webView);
		}
		webView.stopLoading();
		webView.clearHistory();
		webView.removeAllViews();
		webView.destroy();
	}
}
