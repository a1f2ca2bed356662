package com.belsaro.mdc.android.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the HTML panels (created in code or from panel_question_lookup_html). It keeps
 * focus on touch, so the page's input fields get the keyboard inside the question's scroll view.
 */
public class WebViewExtended extends WebView {

    public WebViewExtended(Context context) {
        super(context);
        init();
    }

    public WebViewExtended(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);
    }
}
