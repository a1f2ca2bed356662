/*
 * Console lines carry an error flag, so errors can be handled apart from plain output.
 */
package com.belsaro.mdc.android.script.core;

/**
 * Events of a ScriptWebView: console output, page loaded and the links the page opens.
 */
public interface ScriptWebViewListener {
	void onConsoleMessage(String message, boolean isError);
	void onScriptLoaded();
	boolean shouldOverrideUrlLoading(String url);
}
