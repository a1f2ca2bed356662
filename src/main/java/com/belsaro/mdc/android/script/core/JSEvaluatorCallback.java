/*
 * A page-load hook plus a boolean answer for each URL the page opens.
 */
package com.belsaro.mdc.android.script.core;

/**
 * Page events of a JSEvaluator's web view.
 */
public interface JSEvaluatorCallback {
	void onPageLoaded();
	boolean shouldOverrideUrlLoading(String url);
}
