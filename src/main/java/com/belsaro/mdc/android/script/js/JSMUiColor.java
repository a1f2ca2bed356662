package com.belsaro.mdc.android.script.js;

import android.webkit.JavascriptInterface;

import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.event.JSMEventListener;

public class JSMUiColor extends AJSM {

	public JSMUiColor(JSEvaluator jsEvaluator, FrmMdcApp frmHostMdcApp, JSMEventListener tJSEventListener) {
		super(jsEvaluator, frmHostMdcApp, tJSEventListener);
	}

	@JavascriptInterface
	public void setPrimaryColor(String pRRGGBB) {
		fireJSMEvent(1280, null, pRRGGBB);
	}
	@JavascriptInterface
	public void resetPrimaryColor() {
		// Sends an empty string, which the handler takes as a reset request.
		setPrimaryColor("");
	}

	@JavascriptInterface
	public void setAccentColor(String pRRGGBB) {
		fireJSMEvent(1281, null, pRRGGBB);
	}
	@JavascriptInterface
	public void resetAccentColor() {
		setAccentColor("");
	}
	
	@JavascriptInterface
	public void setToolbarForegroundColor(String pRRGGBB) {
		fireJSMEvent(1300, null, pRRGGBB);
	}
	@JavascriptInterface
	public void resetToolbarForegroundColor() {
		setToolbarForegroundColor("");
	}

	@JavascriptInterface
	public void setAppBarBackgroundColor(String pRRGGBB) {
		fireJSMEvent(1290, null, pRRGGBB);
	}
	@JavascriptInterface
	public void resetAppBarBackgroundColor() {
		setAppBarBackgroundColor("");
	}

	@JavascriptInterface
	public void setAppBarSelectedButtonColor(String pRRGGBB) {
		fireJSMEvent(1291, null, pRRGGBB);
	}
	@JavascriptInterface
	public void resetAppBarSelectedButtonColor() {
		setAppBarSelectedButtonColor("");
	}

	@JavascriptInterface
	public void setAppBarUnselectedButtonColor(String pRRGGBB) {
		fireJSMEvent(1292, null, pRRGGBB);
	}
	@JavascriptInterface
	public void resetAppBarUnselectedButtonColor() {
		setAppBarUnselectedButtonColor("");
	}
	
	@JavascriptInterface
	public void resetAppBarColors() {
		resetAppBarBackgroundColor();
		resetAppBarSelectedButtonColor();
		resetAppBarUnselectedButtonColor();
	}

	/**
	 * Static, so it names this class even when called through a subclass.
	 */
	public static final String getName() {
		return JSMUiColor.class.getSimpleName();
	}

}
