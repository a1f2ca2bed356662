package com.belsaro.mdc.android.gui.helper;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The settings every app WebView that shows generated HTML uses (summary panel): scripts and
 * DOM storage on, the page fitted to the width, file access for local resources.
 */
public class WebViewSettings {

    private WebViewSettings() {}

    public static void applyDefaults(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
    }
}
