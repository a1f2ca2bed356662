/*
 * Exposes UI operations to JavaScript running in a WebView through @JavascriptInterface methods.
 * Most methods turn their arguments into a call to the inherited fireJSMEvent, using an event id
 * from JSMEventID. A few act directly instead: showExternal starts an Android VIEW intent, the
 * waiting-dialog methods call ProgressDialog, and restartAppUponOpening updates App state. The two
 * write methods first stage their HTML in a file. Methods that must wait for the UI pass a SyncUI
 * as the callback and block in its await loop until release is called, and showMessage also reads
 * back the integer stored through setValue.
 */
package com.belsaro.mdc.android.script.js;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.event.JSMEventID;
import com.belsaro.mdc.android.script.event.JSMEventListener;
import com.belsaro.mdc.android.script.event.JSMEventSynchronizeUICallback;
import com.belsaro.mdc.android.script.model.JSBarcodeOverlay;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;

public class JSMUi extends AJSM {

	/**
	 * Button codes as public constants; showMessage returns 0 when no value is set, which matches
	 * neither code.
	 */
	public final static int BUTTON_POSITIVE  = 1;
	public final static int BUTTON_NEGATIVE  = 2;

	/**
	 * Picture source codes available to callers of captureCameraPicture, which forwards its int
	 * unchecked.
	 */
	public final static int CAPTURE_CAMERA_PICTURE_BACK_CAMERA = 1;
	public final static int CAPTURE_CAMERA_PICTURE_FRONT_CAMERA = 2;
	public final static int CAPTURE_CAMERA_PICTURE_GALLERY = 3;

	/**
	 * Polling interval of SyncUI.await, so a blocked call notices a release up to about 200 ms
	 * late.
	 */
	private final static int WAITING_UI_THREAD_MS = 200;

	public JSMUi(JSEvaluator jsEvaluator, FrmMdcApp frmHostMdcApp, JSMEventListener tJSEventListener) {
		super(jsEvaluator, frmHostMdcApp, tJSEventListener);
	}

	/**
	 * Fire-and-forget: passes a null sync callback, so the call returns to JS without waiting for
	 * the toast.
	 */
	@JavascriptInterface
	public void showToast(final String pMessage){
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SHOW_TOAST, null, pMessage);
	}

	@JavascriptInterface
	public void showMessageSimple(final String pMessage, final String pOk){
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SHOW_MESSAGE, null, pMessage, pOk);
	}

	/**
	 * Blocking variant: the JS thread sleeps in await until the UI side calls release, then
	 * returns whatever int was passed to setValue, or 0 if none was.
	 */
	@JavascriptInterface
	public int showMessage(final String pMessage, final String pPositiveButton, final String pNegativeButton) {
		final SyncUI syncUI = new SyncUI();
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SHOW_MESSAGE, syncUI, pMessage, pPositiveButton, pNegativeButton);
		syncUI.await();

		return syncUI.getIntValue();
	}

	/**
	 * Non-blocking alternative to showMessage: the id is sent along with the texts and nothing is
	 * returned here.
	 */
	@JavascriptInterface
	public void showMessageCallback(int pIdMessage, String pMessage, String pPositiveButton, String pNegativeButton) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SHOW_MESSAGE_CALLBACK, null, pIdMessage, pMessage, pPositiveButton, pNegativeButton);
	}
	
	/**
	 * Adds a title, a neutral button, a timeout and a button id, all forwarded as given under a
	 * separate event id.
	 */
	@JavascriptInterface
	public void showMessageCallback(int idRef, String title, String message, String positive, String negative, String neutral, int timeout, int btClicked) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SHOW_MESSAGE_CALLBACK_TIMEOUT, null, idRef, title, message, positive, negative, neutral, timeout, btClicked);
	}

	/**
	 * The height goes into the event as a String, not an int, as does the percentage in the Perc
	 * variants.
	 */
	@JavascriptInterface
	public void showFormScriptPanel(int height){
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SHOW_JSPANEL, null, String.valueOf(height));
	}
	
	@JavascriptInterface
	public void showFormScriptPanelPerc(int perc){
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SHOW_JSPANEL_PERC, null, String.valueOf(perc));
	}

	@JavascriptInterface
	public void hideFormScriptPanel(){
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_HIDE_JSPANEL, null);
	}
	
	/**
	 * HTML is handed over through a file rather than in the event: the text is written to a fixed
	 * file in the download folder, overwriting the last write, and only its absolute path is
	 * fired.
	 */
	@JavascriptInterface
	public void writeFormScriptPanel(String pText){
		try {
			File tFile = new File(AppResources.getDownloadFolder(), "wrscript.html");
			FileUtils.writeStringToFile(tFile, pText, "UTF-8");
			// Reached only after the write succeeds; on any exception no event is fired and the
			// error is reported to the script and logged.
			fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_WRITE_JSPANEL, null, tFile.getAbsolutePath());
		} catch (Exception e) {
			printJsExceprion(getName(), "writeFormScriptPanel(String htmlText)", e);
			Logger.e( e);
		}		
	}
	
	@JavascriptInterface
	public void showFormBarcodeScriptPanelPerc(int perc){
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SHOW_BARCODE_JSPANEL_PERC, null, String.valueOf(perc));
	}
	
	@JavascriptInterface
	public void hideFormBarcodeScriptPanel(){
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_HIDE_BARCODE_JSPANEL, null);
	}
	
	/**
	 * Same file handoff as writeFormScriptPanel, but with its own file name so the two panels do
	 * not overwrite each other.
	 */
	@JavascriptInterface
	public void writeFormBarcodeScriptPanel(String pText){
		try {
			File tFile = new File(AppResources.getDownloadFolder(), "wrbscript.html");
			FileUtils.writeStringToFile(tFile, pText, "UTF-8");
			fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_WRITE_BARCODE_JSPANEL, null, tFile.getAbsolutePath());
		} catch (Exception e) {
			printJsExceprion(getName(), "writeFormBarcodeScriptPanel(String htmlText)", e);
			Logger.e( e);
		}		
	}

	
	/**
	 * Like the other checkbox and radio-button methods, this blocks until the UI side releases the
	 * SyncUI, so the script sees the new selection on return.
	 */
	@JavascriptInterface
	public void selectAllCheckBox() {
		final SyncUI syncUI = new SyncUI();
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SELECT_ALL_CHECKBOX, syncUI);
		syncUI.await();
	}

	@JavascriptInterface
	public void unselectAllCheckBoxOrRadioButton() {
		final SyncUI syncUI = new SyncUI();
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_UNSELECT_ALL_CHECKBOX_OR_RADIOBUTTON, syncUI);
		syncUI.await();
	}

	@JavascriptInterface
	public void selectCheckBoxOrRadioButton(String pKeyOrVal) {
		final SyncUI syncUI = new SyncUI();
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SELECT_CHECKBOX_OR_RADIOBUTTON, syncUI, pKeyOrVal);
		syncUI.await();
	}

	@JavascriptInterface
	public void unselectCheckBoxOrRadioButton(String pKeyOrVal) {
		final SyncUI syncUI = new SyncUI();
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_UNSELECT_CHECKBOX_OR_RADIOBUTTON, syncUI, pKeyOrVal);
		syncUI.await();
	}

	@JavascriptInterface
	public void refresh() {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_REFRESH, null);
	}

	/**
	 * Runs directly rather than through an event; NEW_TASK is set because the intent is started
	 * from getFrmMdcApp() with its own task flag.
	 */
	@JavascriptInterface
	public void showExternal(String pURL){
		Intent tIntent = new Intent(Intent.ACTION_VIEW , Uri.parse(pURL));
		tIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getFrmMdcApp().startActivity(tIntent);
	}

	@JavascriptInterface
	public void showApp(int pIdApp){
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SHOW_APP, null, pIdApp);
	}

	/**
	 * Only acts when the "guicustomenableappbar" setting is true; the id is then queued in App,
	 * otherwise an error is reported to the script and nothing changes.
	 */
	@JavascriptInterface
	public void restartAppUponOpening(int pIdApp){
		if( AppConfig.getInstance().getBooleanValue( "guicustomenableappbar"))	{
			App.getInstance().addForceReopenQuestionnaireIdq( pIdApp);
		}
		else {
			printJsError(getName(),"restartAppUponOpening.restartAppUponOpening(int idApp)",  "Work in AppBar mode only");
		}
	}
	
	@JavascriptInterface
	public void showTgDetail(String pTgName, String pAddValue){
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SHOW_TG_DETAIL, null, pTgName, pAddValue);
	}

	/**
	 * Equivalent to next(false), so the exit script is not skipped.
	 */
	@JavascriptInterface
	public void next() {
		next(false);
	}
	
	@JavascriptInterface
	public void next(boolean pSkipExitScript) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_NEXT, null, pSkipExitScript);
	}

	@JavascriptInterface
	public void prev() {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_PREV, null);
	}
	
	@JavascriptInterface
	public void goToForm(int idd, boolean pSkipExitScript, boolean pSkipValidtion ) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_GO_TO_FORM, null, idd, pSkipExitScript, pSkipValidtion );
	}

	@JavascriptInterface
	public void hideWaitingDialog() {
		ProgressDialog.dismissWaitingDialog();
	}

	/**
	 * With pShowMessage false the message-less dialog is shown; either way ProgressDialog is
	 * called directly, not through an event.
	 */
	@JavascriptInterface
	public void showWaitingDialog(boolean pShowMessage ) {
		if (pShowMessage ) {
			ProgressDialog.showWaitingDialogMessage(getFrmMdcApp());
		}
		else{
			ProgressDialog.showWaitingDialog(getFrmMdcApp());
		}
	}
	
	/**
	 * The text in pMessage is used only when pShowMessage is true and is ignored otherwise.
	 */
	@JavascriptInterface
	public void showWaitingDialog(boolean pShowMessage, String pMessage ) {
		if (pShowMessage ) {
			ProgressDialog.showWaitingDialogMessage(getFrmMdcApp(), pMessage);
		}
		else{
			ProgressDialog.showWaitingDialog(getFrmMdcApp());
		}
	}

	@JavascriptInterface
	public void updateBadgeCounter(int pIdt) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_UPDATE_BADGE_COUNTER, null, pIdt);
	}

	/**
	 * Each shorter overload fills defaults and calls the next longer one: back camera, no bulk
	 * mode, skip codes "", vibrate on, dialog kept open, same code skipped, 2000 for the next-code
	 * wait, and no overlays.
	 */
	@JavascriptInterface
	public void captureCameraBarcode() {
		captureCameraBarcode(false, false, ""); 
	}

	@JavascriptInterface
	public void captureCameraBarcode(boolean pFrontCamera, boolean pBulkMode) {
		captureCameraBarcode(pFrontCamera, pBulkMode, "");
	}
	
	@JavascriptInterface
	public void captureCameraBarcode(boolean pFrontCamera, boolean pBulkMode, String pSkipCodes) {
		captureCameraBarcode(pFrontCamera, pBulkMode, pSkipCodes, true, false);
	}

	@JavascriptInterface
	public void captureCameraBarcode(boolean pFrontCamera, boolean pBulkMode, String pSkipCodes, boolean pVibrate, boolean pCloseDialog) {
		captureCameraBarcode(pFrontCamera, pBulkMode, pSkipCodes, pVibrate, pCloseDialog, true, 2000);
	}
	

	@JavascriptInterface
	public void captureCameraBarcode(boolean pFrontCamera, boolean pBulkMode, String pSkipCodes, boolean pVibrate, boolean pCloseDialog, boolean pSkipSameCode, int pWaitingForNextCode) {
		captureCameraBarcode(pFrontCamera, pBulkMode, pSkipCodes, pVibrate, pCloseDialog, pSkipSameCode, pWaitingForNextCode, null, null);
	}
	
	/**
	 * Parses the three JSON arguments independently, so a failure in one is reported to the script
	 * without stopping the others or the event.
	 */
	@JavascriptInterface
	public void captureCameraBarcode(boolean pFrontCamera, boolean pBulkMode, String pSkipCodes, boolean pVibrate, boolean pCloseDialog, boolean pSkipSameCode, int pWaitingForNextCode, String pOverlayValues, String pOverlayDefaultCode) {
		
		Gson tGson = new Gson();
		
		// The empty list is replaced by whatever fromJson returns, which for null or "" input (the
		// defaults) is null; the empty list remains only when parsing throws.
		ArrayList <String> tSkipCodesList = new ArrayList<String>();
		try {
			// Parsed with the raw ArrayList.class, so the element types are whatever Gson picks
			// for each JSON value.
			tSkipCodesList = tGson.fromJson( pSkipCodes, ArrayList.class);
		} catch (Exception e) {
			printJsExceprion(getName(), "captureCameraBarcode(boolean frontCamera, boolean bulkMode, String jsonArraySkipCodes...)", e);
		}
		
		ArrayList<JSBarcodeOverlay> tOverlayValuesList = new ArrayList<JSBarcodeOverlay>();
		try {
			// A TypeToken keeps the element type, so each entry becomes a JSBarcodeOverlay.
			tOverlayValuesList = tGson.fromJson( pOverlayValues, new TypeToken<ArrayList<JSBarcodeOverlay>>(){}.getType());
		} catch (Exception e) {
			printJsExceprion(getName(), "captureCameraBarcode(boolean frontCamera, boolean bulkMode, String jsonArraySkipCodes...)", e);
		}
		
		JSBarcodeOverlay tOverlayDefaultValue = null;
		try {
			// Stays null when pOverlayDefaultCode is null, empty or invalid.
			tOverlayDefaultValue = tGson.fromJson(pOverlayDefaultCode, JSBarcodeOverlay.class);
		} catch (Exception e) {
			printJsExceprion(getName(), "captureCameraBarcode(boolean frontCamera, boolean bulkMode, String jsonArraySkipCodes...)", e);
		}
		
		// Fires the parsed lists and object, not the raw JSON, in a fixed positional order that
		// the event handler must read in the same order.
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_CAPTURE_CAMERA_BARCODE, null, pFrontCamera, pBulkMode, tSkipCodesList, pVibrate, pCloseDialog, pSkipSameCode, pWaitingForNextCode, tOverlayValuesList, tOverlayDefaultValue);
	}

	
	@JavascriptInterface
	public void addBarcodeOverlay(String pBarcode, String pText, String pTextColor, String pOverlayColor) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_ADD_BARCODE_OVERLAY, null, pBarcode, pText, pTextColor, pOverlayColor);

	}
	
	
	@JavascriptInterface
	public void removeBarcodeOverlay(String pBarcode) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_REMOVE_BARCODE_OVERLAY, null, pBarcode);
	}

	@JavascriptInterface
	public void closeCaptureCameraBarcode() {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_CLOSE_CAPTURE_CAMERA_BARCODE, null);
	}

	@JavascriptInterface
	public void setCurrentFormRestoreScrollPosition(boolean pRestoreScrollPosition){
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_RESTORE_SCROLL_POSITION, null, pRestoreScrollPosition);
	}

	@JavascriptInterface
	public void setKeepScreenOn(boolean pKeepScreenOn) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_SET_KEEP_SCREEN_ON, null, pKeepScreenOn);
	}
	
	@JavascriptInterface
	public void setCurrentFormHeaderImageSVG( String pSvgImageXml, String pBackgroundColor) {
		fireJSMEvent( JSMEventID.EVENT_ID_JSMUI_SET_HEADER_IMAGE_SVG, null, pSvgImageXml, pBackgroundColor);
	}

	@JavascriptInterface
	public void logout() {
		fireJSMEvent( JSMEventID.EVENT_ID_JSMUI_LOGOUT, null);
	}
	
	/**
	 * Shows the form with both buttons and the button bar visible, not full screen.
	 */
	@JavascriptInterface
	public void showSingleFormAsDialog(int pIddSingleForm, String pCloseButton, String pNegativeButton) {
		_showSingleFormAsDialog(pIddSingleForm, pCloseButton, pNegativeButton, false,  false);
	}

	@JavascriptInterface
	public void showSingleFormAsDialog(int pIddSingleForm, String pCloseButton, String pNegativeButton, boolean pFullScreen) {
		_showSingleFormAsDialog(pIddSingleForm, pCloseButton, pNegativeButton, pFullScreen,  false);
	}

	/**
	 * Passes empty button labels and sets the hide-button-bar flag, so this dialog has no buttons.
	 */
	@JavascriptInterface
	public void showSingleFormAsDialog(int pIddSingleForm, boolean pFullScreen) {
		_showSingleFormAsDialog(pIddSingleForm, "", "", pFullScreen,  true);
	}

	private void _showSingleFormAsDialog(int pIddSingleForm, String pCloseButton, String pNegativeButton, boolean pFullScreen, boolean pHideButtonBar) {
		fireJSMEvent( JSMEventID.EVENT_ID_JSMUI_SHOW_FORM_AS_DIALOG, null, pIddSingleForm, pCloseButton, pNegativeButton, pFullScreen, pHideButtonBar);
	}

	@JavascriptInterface
	public void closeCurrentFormDialog(int pButtonClicked) {
		fireJSMEvent( JSMEventID.EVENT_ID_JSMUI_CLOSE_FORM_DIALOG, null, pButtonClicked);
	}

	@JavascriptInterface
	public void updateCurrentFormAction(int pIda, boolean pHide, String pTitle, String pColor) {
		fireJSMEvent(JSMEventID.EVENT_ID_JSMUI_UPDATE_ACTION, null, pIda, pHide, pTitle, pColor);
	}

	@JavascriptInterface
	public void restoreCurrentFormActions() {
		fireJSMEvent( JSMEventID.EVENT_ID_JSMUI_RESTORE_ACTION, null);		
	}

	@JavascriptInterface
	public void showLoginForm() {
		fireJSMEvent( JSMEventID.EVENT_ID_JSMUI_SHOW_LOGIN_FORM, null);
	}

	@JavascriptInterface
	public void captureCameraPicture(int pCaptureType) {
		fireJSMEvent( JSMEventID.EVENT_ID_JSMUI_CAPTURE_CAMERA_PICTURE, null, pCaptureType);
	}

	@JavascriptInterface
	public void setSignatureBackgroundText(String pText) {
		fireJSMEvent( JSMEventID.EVENT_ID_JSMUI_SET_SIGNATURE_BACKGROUND_TEXT, null, pText);
	}

	/**
	 * An empty string is the clear signal: it sends the same event as setSignatureBackgroundText.
	 */
	@JavascriptInterface
	public void clearSignatureBackgroundText() {
		fireJSMEvent( JSMEventID.EVENT_ID_JSMUI_SET_SIGNATURE_BACKGROUND_TEXT, null, "");
	}

	/**
	 * Sends exactly the same event and value as clearSignatureBackgroundText.
	 */
	@JavascriptInterface
	public void set() {
		fireJSMEvent( JSMEventID.EVENT_ID_JSMUI_SET_SIGNATURE_BACKGROUND_TEXT, null, "");
	}

	// Lets a JS call block until the UI thread has handled the event and released it.
	private class SyncUI implements JSMEventSynchronizeUICallback {
		/**
		 * Set true in the constructor, before the SyncUI is passed to fireJSMEvent, so a release
		 * that comes before await is entered still ends the wait instead of being lost.
		 */
		private AtomicBoolean mWaitinigUI = new AtomicBoolean(false);
		/**
		 * Holds the result returned by showMessage; it stays 0 unless setValue is called before
		 * release.
		 */
		private int mIntValue = 0;

		SyncUI() {
			mWaitinigUI.set(true);
		}

		@Override
		public void release() {
			mWaitinigUI.set(false);
		}

		@Override
		public void setValue(int pIntValue) {
			mIntValue = pIntValue;
		}

		int getIntValue() {
			return mIntValue;
		}

		/**
		 * Busy-waits by sleeping in 200 ms steps on the calling thread; an interrupt is swallowed
		 * and the loop goes on until release clears the flag.
		 */
		private void await() {
			while (mWaitinigUI.get()) {
				try {
					Thread.sleep(JSMUi.WAITING_UI_THREAD_MS);
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Class name used as the source label when errors are reported to the script.
	 */
	public static final String getName() {
		return JSMUi.class.getSimpleName();
	}

}
