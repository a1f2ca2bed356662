/*
 * Lets JavaScript change or reset the app's theme colors. Each setter fires one event carrying the
 * color string as given, with no parsing or validation here. Each reset calls its setter with "",
 * so an empty string is the reset signal the event handler receives. resetAppBarColors fires three
 * separate events in turn, for background, selected button and unselected button.
 */
package com.belsaro.mdc.android.script.js;

import android.webkit.JavascriptInterface;

import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.event.JSMEventID;
import com.belsaro.mdc.android.script.event.JSMEventListener;

public class JSMUiColor extends AJSM {

	public JSMUiColor(JSEvaluator jsEvaluator, FrmMdcApp frmHostMdcApp, JSMEventListener tJSEventListener) {
		super(jsEvaluator, frmHostMdcApp, tJSEventListener);
	}

	@JavascriptInterface
	public void setPrimaryColor(String pRRGGBB) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SET_PRIMARY_COLOR, null, pRRGGBB);
	}
	@JavascriptInterface
	public void resetPrimaryColor() {
		// Sends "" through the same event id as setPrimaryColor, as every reset method here does
		// with its setter.
		setPrimaryColor("");
	}

	@JavascriptInterface
	public void setAccentColor(String pRRGGBB) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SET_ACCENT_COLOR, null, pRRGGBB);
	}
	@JavascriptInterface
	public void resetAccentColor() {
		setAccentColor("");
	}
	
	@JavascriptInterface
	public void setToolbarForegroundColor(String pRRGGBB) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SET_TOOLBAR_FOREGROUND_COLOR, null, pRRGGBB);
	}
	@JavascriptInterface
	public void resetToolbarForegroundColor() {
		setToolbarForegroundColor("");
	}

	@JavascriptInterface
	public void setAppBarBackgroundColor(String pRRGGBB) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SET_APPBAR_BACKGROUND_COLOR, null, pRRGGBB);
	}
	@JavascriptInterface
	public void resetAppBarBackgroundColor() {
		setAppBarBackgroundColor("");
	}

	@JavascriptInterface
	public void setAppBarSelectedButtonColor(String pRRGGBB) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SET_APPBAR_SELECTED_BUTTON_COLOR, null, pRRGGBB);
	}
	@JavascriptInterface
	public void resetAppBarSelectedButtonColor() {
		setAppBarSelectedButtonColor("");
	}

	@JavascriptInterface
	public void setAppBarUnselectedButtonColor(String pRRGGBB) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SET_APPBAR_UNSELECTED_BUTTON_COLOR, null, pRRGGBB);
	}
	@JavascriptInterface
	public void resetAppBarUnselectedButtonColor() {
		setAppBarUnselectedButtonColor("");
	}
	
	@JavascriptInterface
	public void resetAppBarColors() {
		// Three events, not one combined reset; the toolbar foreground, primary and accent colors
		// are left as they are.
		resetAppBarBackgroundColor();
		resetAppBarSelectedButtonColor();
		resetAppBarUnselectedButtonColor();
	}

	/**
	 * Class name as a label, as in JSMUi.getName.
	 */
	public static final String getName() {
		return JSMUiColor.class.getSimpleName();
	}

}
