/*
 * Web view that shows the HTML panels, with the constructors for creation in code and from
 * layouts.
 */
package com.belsaro.mdc.android.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the HTML panels, built in code or from a layout.
 */
public class WebViewExtended extends WebView {

	public WebViewExtended(Context context) {
		super(context);
	}

	/**
	 * Layout inflation calls this two-argument constructor.
	 */
	public WebViewExtended(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
