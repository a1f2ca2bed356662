/*
 * Receives events from the JS engine, wraps each method id, its params and an optional UI-sync
 * callback into a Message, and queues it on an MHandler so the work runs later from the message
 * queue rather than inside the caller. The handler first posts every event as a ScriptEvent on the
 * default EventBus, then switches on the id to drive the host FrmMdcApp: dialogs, HTML panels,
 * navigation, the barcode form, theming, timers, NFC, location, sync, beacons, health devices,
 * language and live data. Results go back to the script either by setting and releasing the
 * JSMEventSynchronizeUICallback or through AppDataCollectionScript callbacks keyed by the current
 * question's idd. The JSContext fixed at construction decides whether message and HTML-panel
 * callbacks go to the current PanelQuestionAnswerHtml, and the app-bar flag read from config
 * decides whether app switching, login, badges, icons and sync go through the choice fragment.
 */
package com.belsaro.mdc.android.gui.mdcapp;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import com.google.gson.Gson;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.util.IOUtils;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.barcode.ipbarcode.IpBarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.healthdevices.oxytometer.OxyPlethystogram;
import com.belsaro.mdc.android.advancedfeatures.healthdevices.oxytometer.OxyPulseOsPi;
import com.belsaro.mdc.android.advancedfeatures.healthdevices.oxytometer.blehw.oxy_adf_b06.Ble_ADF_B06;
import com.belsaro.mdc.android.advancedfeatures.healthdevices.oxytometer.blehw.oxy_adf_b06.Ble_ADF_B06_Callback;
import com.belsaro.mdc.android.advancedfeatures.location.config.LocationParams;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppImage;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.app.AppLocation;
import com.belsaro.mdc.android.app.AppParam;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.app.AppStatus;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.app.callback.syncprocess.SyncDataCallback;
import com.belsaro.mdc.android.gui.FrmBarcode;
import com.belsaro.mdc.android.gui.FrmBeaconSetting;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.MessageDialog.CompleteDialogCallback;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.fragment.FrgDataCollectionChoice;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelTakeOrPickPhotoCallback;
import com.belsaro.mdc.android.gui.panel.PanelQuestion;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerHtml;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.ParamTableQuestionnaireCustomIcon;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.eventbus.ChangedDeviceLocationSettingsEvent;
import com.belsaro.mdc.android.model.eventbus.ScriptEvent;
import com.belsaro.mdc.android.os.MHandler;
import com.belsaro.mdc.android.os.MUiThread;
import com.belsaro.mdc.android.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.script.event.JSMEventID;
import com.belsaro.mdc.android.script.event.JSMEventListener;
import com.belsaro.mdc.android.script.event.JSMEventSynchronizeUICallback;
import com.belsaro.mdc.android.script.js.JSMHealthDevice;
import com.belsaro.mdc.android.script.model.JSBarcodeOverlay;
import com.belsaro.mdc.android.script.model.JSIntentExtra;
import com.belsaro.mdc.android.script.util.JSUtils;
import com.belsaro.mdc.android.sync.SyncClient;
import com.belsaro.mdc.android.util.callback.FinishCallback;
import com.belsaro.mdc.android.util.callback.SuccessErrorCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Each instance is bound to one host FrmMdcApp and one JSContext; the dispatch logic lives in the
 * inner JSEventHandler, which reaches the host, the context and the app-bar flag through the outer
 * instance's fields.
 */
class MdcAppJSMEventListenerImpl implements AppConfig.ParamsKeys, JSMEventListener {

	/**
	 * Used only as the log tag for the health-device debug lines in healthDeviceConnect.
	 */
	private static final String TAG = "JS_EVENT_LISTENER";
	
	/**
	 * Of the three values, this class tests only JS_CONTEXT_FORM (in messageDialogCallBack) and
	 * JS_CONTEXT_APP (in fireHtmlPanelEvent); any other context takes the global-script path for
	 * message callbacks and ignores HTML panel events.
	 */
	public enum JSContext {
		JS_CONTEXT_GLOBAL,
		JS_CONTEXT_APP,		
		JS_CONTEXT_FORM
	}	

	/**
	 * Set once in the constructor and never changed, so the routing it controls is fixed for the
	 * lifetime of the listener.
	 */
	private JSContext mJsContext;
	/**
	 * Read once from the "guicustomenableappbar" config key at construction, so a later config
	 * change is not seen; it gates SHOW_APP, UPDATE_BADGE_COUNTER, SHOW_LOGIN_FORM, the startSync
	 * route and the app-bar part of setAppIcon.
	 */
	private boolean mAppBarEnable;

	/**
	 * The host activity that almost every case delegates to; package-private so other code in this
	 * package can reach it.
	 */
	FrmMdcApp mFrmMdcApp;
	/**
	 * onJSMEvent only posts to this handler; all event handling happens later in its handleMessage
	 * through the message queue.
	 */
	private JSEventHandler mJsEventHandler;

	/**
	 * Carries one event's payload inside Message.obj: the varargs array exactly as the engine
	 * passed it and the optional callback the script uses to receive a UI result.
	 */
	private static class JSEventHandlerMessageObj {
		private Object[] params;
		private JSMEventSynchronizeUICallback jsmEventSynchronizeUICallback;

		/**
		 * The params array is stored by reference, so the handler reads whatever the array holds
		 * when the message is processed.
		 */
		private JSEventHandlerMessageObj(JSMEventSynchronizeUICallback jsmEventSynchronizeUICallback, Object... params) {
			super();
			this.jsmEventSynchronizeUICallback = jsmEventSynchronizeUICallback;
			this.params = params;
		}
		public Object[] getParams() {
			return params;
		}
		private JSMEventSynchronizeUICallback getJsmEventSynchronizeUICallback() {
			return jsmEventSynchronizeUICallback;
		}
	}

	// Costruttore
	public MdcAppJSMEventListenerImpl(FrmMdcApp frmMdcApp, JSContext jsContext) {
		// Inizializza variabili di classe
		mFrmMdcApp = frmMdcApp;
		// Decides, for this listener's whole life, which script receives message-box and
		// HTML-panel callbacks.
		mJsContext = jsContext;
		mAppBarEnable = AppConfig.getInstance().getBooleanValue("guicustomenableappbar");
		
		// Initialize event handler
		mJsEventHandler = new JSEventHandler();
	}

	/**
	 * Wrapper method to receive events from Js engine and send to user programmed event handler
	 */
	@Override
	public void onJSMEvent(int idMethod, JSMEventSynchronizeUICallback jsmEventSynchronizeUICallback, Object... params) {
		// Create JSEventListenerMessageObject
		JSEventHandlerMessageObj jsEventHandlerMessageObj = new JSEventHandlerMessageObj(jsmEventSynchronizeUICallback, params);
		// Create message and send to Handler
		Message msg = mJsEventHandler.obtainMessage();
		// The method id travels in arg1 and the wrapper in obj; handleMessage reads them back from
		// the same two fields.
		msg.arg1 = idMethod;
		msg.obj = jsEventHandlerMessageObj;
		// sendMessage only enqueues, so onJSMEvent returns before the event is handled; a script
		// that needs the UI result must wait for the sync callback to be released.
		mJsEventHandler.sendMessage(msg);
	}

	/**
	 * Attende (al massimo 1500 ms) che venga mostrato il form della classe indicata e lo notifica al callback.
	 * Se il form e' gia' quello mostrato non fa nulla.
	 */
	private void waitingShowForm(final Class frmClass, final FinishCallback finishCallback) {

		// Forms are compared by exact class, so a subclass of frmClass never counts as a match;
		// when frmClass is already on top no thread starts and finishCallback is not called at
		// all, so the barcode panel helpers post nothing in that case.
		Class lastFormShowed = FrmMdcApp.getLastShowedForm().getClass();
		if (lastFormShowed != frmClass) {
			// Attendi l'evento tramite thread
			Thread t = new Thread() {

				// With 50 ms steps and a 1500 ms cap the thread polls at most 30 times; a form
				// that appears after 120 ms is seen at the third poll, at 150 ms.
				private final int SLEEP_MS = 50;
				private final int MAX_WAIT_MS = 1500;
				boolean alive = true;
				int totalWait = 0;

				@Override
				public void run() {
					while (alive) {
						try {
							// If the sleep is interrupted the exception is swallowed and totalWait
							// is not advanced for that pass, so the loop simply polls again.
							Thread.sleep(SLEEP_MS);
							totalWait += SLEEP_MS;
						} catch (Exception e) {}
						// The last shown form is read from this worker thread, not the UI thread,
						// on every pass.
						FrmModel frmModel = FrmMdcApp.getLastShowedForm();
						if (frmModel.getClass() == frmClass) {
							// finishCallback runs on this worker thread, so the callers' EventBus
							// posts are made from here rather than from the handler.
							finishCallback.onFinish(true);
							alive = false;
						}
						if (totalWait >= MAX_WAIT_MS) {
							alive = false;
						}
					}
					// Lancia l'evento di callback
					finishCallback.onFinish(false);
				}
			};
			// The method returns immediately; the outcome arrives only through finishCallback.
			t.start();
		}
	}

	/**
	 * Restituisce l'oggetto AppDataCollection corrente
	 */
	final AppDataCollection getCurrentDataCollection() {
		// Delegates to the host; handleMessage reads it afresh for every message, so each event
		// sees the collection current at dispatch time.
		return mFrmMdcApp.getCurrentDataCollection();
	}

	/**
	 * Restituisce l'oggetto PanelQuestion corrente
	 */
	private PanelQuestion getCurrentPanelQuestion() {
		return mFrmMdcApp.getCurrentPanelQuestion();
	}

	/**
	 * The choice fragment is reached only on paths gated by mAppBarEnable, apart from none; every
	 * call site here checks the flag first.
	 */
	private FrgDataCollectionChoice getDataCollectionChoiceFragment() {
		return mFrmMdcApp.getDataCollectionChoiceFragment();
	}

	/**
	 * Mostra un messaggio di errore in caso di exception all'interno di
	 * HtmlPanelApp
	 */
	final void showJSErrorDialog(String msg) {		
		// The host is passed so the error can be shown in its context; every
		// JSReturnCallBack.onError in this class ends up here.
		JSUtils.catchJsError(mFrmMdcApp, msg);
	}

	/**
	 * Mostra un HtmlPanelApp in base al layout id
	 * 
	 * @param layoutId
	 *            Id del layout
	 * @param percentageSize
	 *            Indica se la dimensione e' espressa in percentuale
	 */
	private void showJSPanel(int layoutId, boolean percentageSize) {
		// The third argument to the host is fixed to false for both the plain and the percentage
		// variants.
		mFrmMdcApp.showJSPanel(layoutId, percentageSize, false);
	}

	/**
	 * Show helper panel
	 * 
	 * @param layoutId
	 */
	private void showBarcodeJSPanel(int layoutId) {
		// Once FrmBarcode is on top, SHOW_BARCODE_JSPANEL_PERC is posted again on the EventBus so
		// the barcode form can open the panel; this repost carries the parsed Integer layout id,
		// whereas the script's own event carried it as a String.
		waitingShowForm(FrmBarcode.class, new FinishCallback() { public void onFinish(boolean armed) {
			if (armed) {
				EventBus.getDefault().post(
						new ScriptEvent(JSMEventID.EVENT_ID_JSMUI_SHOW_BARCODE_JSPANEL_PERC, new Object[] { layoutId })
						);
			}
		}});
	}

	/**
	 * Carica un HtmlPanelApp in base al url passato come parametro
	 * 
	 * @param url
	 */
	private void loadJSPanel(String url) {
		mFrmMdcApp.loadJSPanel(url);
	}

	private void loadBarcodeJSPanel(final String url) {
		waitingShowForm(FrmBarcode.class, new FinishCallback() { public void onFinish(boolean armed) {
			if (armed) {
				EventBus.getDefault().post(
						new ScriptEvent(JSMEventID.EVENT_ID_JSMUI_WRITE_BARCODE_JSPANEL, new Object[] { url })
						);
			}
		}});
	}

	/**
	 * Nasconde l'HtmlPanelApp qualora sia aperto
	 */
	private void hideJSPanel(boolean force) {
		// The HIDE_JSPANEL case always passes true here.
		mFrmMdcApp.hideJSPanel(force);
	}

	/**
	 * Carica la lista dei record relativo ad un tabgen
	 * 
	 * @param tgDef Definizione del tabgen
	 * @param tg Record del tabgen
	 */
	private void showDetail(TabGenDef tgDef, TabGen tg) {
		mFrmMdcApp.showDetail(tgDef, tg);
	}

	/**
	 * Mostra un messaggio di tipo toast
	 * 
	 * @param textToShow
	 *            Testo da mostrare
	 */
	private void showToast(String textToShow) {
		mFrmMdcApp.showToast(textToShow);		
	}

	/**
	 * Show the sync dialog
	 */
	private void showSyncDialog() {
		mFrmMdcApp.showSyncDialog();		
	}

	/**
	 * Show the message dialog
	 */
	private void showDialog(String msg, String positiveButtonText) {
		// Each overload fills the missing button texts with null and forwards down the chain to
		// the eight-argument version.
		showDialog(msg, positiveButtonText, null, null, null);	
	}

	/**
	 * Show the message dialog
	 */
	private void showDialog(String msg, String positiveButtonText, final CompleteDialogCallback completeDialogCallback) {
		showDialog(msg, positiveButtonText, null, null, completeDialogCallback);	
	}

	/**
	 * Show the message dialog
	 */
	private void showDialog(String msg, String positiveButtonText, String negativeButtonText, final CompleteDialogCallback completeDialogCallback) {
		showDialog(msg, positiveButtonText, negativeButtonText, null, completeDialogCallback);
	}

	/**
	 * Show the message dialog
	 */
	private void showDialog(String msg, String positiveButtonText, String negativeButtonText, String neutralButtonText, final CompleteDialogCallback completeDialogCallback) {
		// Uses an empty title and 0 for both the timeout seconds and the timeout default button,
		// so only SHOW_MESSAGE_CALLBACK_TIMEOUT supplies real values for them.
		showDialog("", msg, positiveButtonText, negativeButtonText, neutralButtonText, 0, 0, completeDialogCallback);
	}

	/**
	 * Show the message dialog
	 */
	private void showDialog(String title, String msg, String positiveButtonText, String negativeButtonText, String neutralButtonText, int timeoutSec, int timeoutDefaultButton, final CompleteDialogCallback completeDialogCallback) {
		// The dialog is shown on whichever form is on top, which may be the barcode form rather
		// than the host.
		FrmModel frmModel = FrmModel.getLastShowedForm();
		// With no form shown nothing is displayed and completeDialogCallback is never invoked.
		if (frmModel != null) {
			frmModel.showDialog(title, msg, positiveButtonText, negativeButtonText, neutralButtonText, timeoutSec, timeoutDefaultButton, completeDialogCallback);					
		}						
	}

	/**
	 * Interrompe la raccolta dati corrente
	 */
	private void abortCollection(boolean enableCallback) {
		// The ABORT_COLLECTION case passes the inverse of the script's flag; PREV on the first
		// question passes false.
		mFrmMdcApp.abortCollection(enableCallback);
	}

	/**
	 * Forza il passaggio alla domanda successiva, simulando il
	 * click sulla freccia in avanti
	 */
	private void nextUI(final FrmMdcAppController.NextForceIsLast forceIsLast, final boolean altMode, final int jumpIdd, final boolean validateAll) {
		// Used by messageDialogCallBack to jump to the question whose idd the script returned,
		// with altMode and validateAll set to true.
		mFrmMdcApp.nextUI(forceIsLast, altMode, jumpIdd, validateAll);
	}

	/**
	 * Forza il passaggio alla domanda successiva, simulando il
	 * click sulla freccia in avanti
	 */
	private void asyncNextUI(final boolean altMode, final int jumpIdd, final boolean validateAll) {
		// Same host call as nextUI with forceIsLast fixed to NONE; GO_TO_FORM uses it.
		mFrmMdcApp.nextUI(FrmMdcAppController.NextForceIsLast.NONE, altMode, jumpIdd, validateAll);
	}

	/**
	 * Refresh
	 */
	private void jsRefresh() {

		// Recupera la questionDc e la panelQuestion correnti
		AppDataCollection appDataCollection = getCurrentDataCollection();
		// The panel may be null; the current question is not checked for null before its methods
		// are called.
		PanelQuestion panelQuestion = getCurrentPanelQuestion();
		Question currentQuestion = appDataCollection.getCurrentQuestion();

		// La presentazione lookup su mappa e' gestita a parte
		if (currentQuestion.getMacroTipo() == 10007 && currentQuestion.isSingleLookupMapsPresentation()){

			// Verifica che sia valido
			if (panelQuestion != null) {
				// For a question of macro type 10007 shown as a single lookup on a map, only the
				// question panel is refreshed, never the form or an open dialog.
				panelQuestion.refresh();
			}

		} else {			

			// Verifica se aperto un dialog
			DlgMdcApp dlgActive = mFrmMdcApp.getCurrentSingleFormDialog();
			// An open single-form dialog takes priority: it is refreshed instead of the host form,
			// so the form behind it is not redrawn.
			if (dlgActive != null) {
				dlgActive.refresh();
			} else {
				mFrmMdcApp.refresh();
			}
		}

		// Requests a garbage collection after each refresh; the VM is free to ignore the request.
		System.gc();

	}

	/**
	 * Start the Js timer that fire onJSTimer event
	 */
	private void startJSTimer(int milliseconds) {
		// The label string names the caller for the host; the second argument is fixed to false.
		mFrmMdcApp.startJSTimer(milliseconds, false, "MdcAppJSMEventListenerImpl.startJSTimer");
	}

	/**
	 * Stop the Js timer
	 */
	private void stopJSTimer() {
		mFrmMdcApp.stopJSTimer();
	}

	/**
	 * Handler to handle Js engine event
	 *
	 */
	class JSEventHandler extends MHandler {

		/**
		 * Only the outer constructor creates the handler, so each listener owns exactly one.
		 */
		private JSEventHandler() {}

		/**
		 * Runs once per event queued by onJSMEvent; most cases cast params by position, and a
		 * wrong count or type throws, which the try blocks only log.
		 */
		@Override
		public void handleMessage(Message msg) {

			// Captured as final so callbacks created during this dispatch can use the collection
			// that was current when the event was handled.
			final AppDataCollection appDataCollection = getCurrentDataCollection();
			PanelQuestion panelQuestion = getCurrentPanelQuestion();
			int idMethod = msg.arg1;
			Object[] params = null;
			JSEventHandlerMessageObj jsEventHandlerMessageObj = null;
			JSMEventSynchronizeUICallback jsmEventSynchronizeUICallback = null;
			// onJSMEvent always sets obj, so this guard matters only for messages that reach the
			// handler some other way; then params and the callback stay null.
			if (msg.obj != null) {
				jsEventHandlerMessageObj = (JSEventHandlerMessageObj)msg.obj;
				params = jsEventHandlerMessageObj.getParams();
				jsmEventSynchronizeUICallback = jsEventHandlerMessageObj.getJsmEventSynchronizeUICallback();
			}

			// Send ScriptEvent to form (if open)
			ScriptEvent scriptEvent = new ScriptEvent(idMethod, params);
			// Posted before the switch and for every id, including ids with no case below, so
			// subscribers see the event before this class acts on it.
			EventBus.getDefault().post(scriptEvent);

			// Handle event
			switch (idMethod) {



				case JSMEventID.EVENT_ID_JSMUI_SHOW_TOAST: {
					// params[0] is the toast text; this case has no try block.
					showToast((String) params[0]);
				}
				break;


				// Barcode capture is paused while the dialog is open and resumed in the positive
				// and negative handlers; params are message, positive text and an optional
				// negative text that defaults to "" when only two params arrive.
				case JSMEventID.EVENT_ID_JSMUI_SHOW_MESSAGE: {
					try {
						pauseAcquireBarcode();
						// Copied to a final local so the anonymous dialog callback can use it.
						final JSMEventSynchronizeUICallback uiCallback = jsmEventSynchronizeUICallback;
						showDialog(
								(String) params[0],
								(String) params[1],
								(String) ((params.length > 2) ? params[2] : ""),
								new CompleteDialogCallback() {
									@Override
									public void onPositiveButton(String arg0) {
										// Assegna il valore di risoluzione
										if (uiCallback != null) {
											// 1 reports the positive button and 2 the negative
											// one; release lets the waiting script read the value.
											uiCallback.setValue(1);
											uiCallback.release();
										}
										resumeAcquireBarcode();
									}
									@Override
									public void onNeutralButton() {}
									@Override
									public void onNegativeButton() {
										// Assegna il valore di risoluzione
										if (uiCallback != null) {
											uiCallback.setValue(2);
											uiCallback.release();
										}
										resumeAcquireBarcode();
									}
								});
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;


				// params[0] is the script's reference id for this message box, followed by message
				// and positive and negative texts; the chosen button, 1, 2 or 3 for neutral, goes
				// back through messageDialogCallBack, which also decides whether barcode capture
				// resumes.
				case JSMEventID.EVENT_ID_JSMUI_SHOW_MESSAGE_CALLBACK: {
					try {
						pauseAcquireBarcode();
						final int idRefMessageCallback = (Integer) params[0];
						showDialog(
								(String) params[1],
								(String) params[2],
								(String) params[3],
								new CompleteDialogCallback() {
									@Override
									public void onPositiveButton(String arg0) {
										messageDialogCallBack(idRefMessageCallback, 1); // Messagebox button 1
									}
									@Override
									public void onNeutralButton() {
										messageDialogCallBack(idRefMessageCallback, 3); // Messagebox button 3
									}
									@Override
									public void onNegativeButton() {
										messageDialogCallBack(idRefMessageCallback, 2); // Messagebox button 2
									}
								});
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;



				// Eight params: reference id, title, message, positive, negative and neutral
				// texts, timeout in seconds and the button to pick on timeout, all passed straight
				// to the form's dialog.
				case JSMEventID.EVENT_ID_JSMUI_SHOW_MESSAGE_CALLBACK_TIMEOUT: {
					try {
						pauseAcquireBarcode();
						final int idRefMessageCallback = (Integer) params[0];
						showDialog(
								(String) params[1],
								(String) params[2],
								(String) params[3],
								(String) params[4],
								(String) params[5],
								(Integer) params[6],
								(Integer) params[7],
								new CompleteDialogCallback() {
									@Override
									public void onPositiveButton(String arg0) {
										messageDialogCallBack(idRefMessageCallback, 1); // Messagebox button 1
									}
									@Override
									public void onNeutralButton() {
										messageDialogCallBack(idRefMessageCallback, 3); // Messagebox button 3
									}
									@Override
									public void onNegativeButton() {
										messageDialogCallBack(idRefMessageCallback, 2); // Messagebox button 2
									}									
								});
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;

				// The layout id arrives as a String and is parsed with 0 as the fallback argument,
				// so "12" gives 12.
				case JSMEventID.EVENT_ID_JSMUI_SHOW_JSPANEL: {
					try {
						int layoutId = NumberUtils.convertStringToInteger((String) params[0], 0);
						showJSPanel(layoutId, false);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;

				// Same parsing as SHOW_JSPANEL, but the host is told the size is a percentage.
				case JSMEventID.EVENT_ID_JSMUI_SHOW_JSPANEL_PERC: {
					try {
						int layoutId = NumberUtils.convertStringToInteger((String) params[0], 0);
						showJSPanel(layoutId, true);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;

				// Parsed the same way, then handed to showBarcodeJSPanel, which waits for
				// FrmBarcode before reposting.
				case JSMEventID.EVENT_ID_JSMUI_SHOW_BARCODE_JSPANEL_PERC: {
					try {
						int layoutId = NumberUtils.convertStringToInteger((String) params[0], 0);
						showBarcodeJSPanel(layoutId);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;

				case JSMEventID.EVENT_ID_JSMUI_WRITE_JSPANEL: {
					try {
						String loadHtml = StringUtils.trim((String) params[0]);
						loadJSPanel("file://" + loadHtml);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;

				case JSMEventID.EVENT_ID_JSMUI_WRITE_BARCODE_JSPANEL: {
					try {
						String loadHtml = StringUtils.trim((String) params[0]);
						loadBarcodeJSPanel(loadHtml);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;

				case JSMEventID.EVENT_ID_JSMUI_HIDE_JSPANEL: {
					// Always forced, whatever state the panel is in.
					hideJSPanel(true);
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_SELECT_ALL_CHECKBOX: {
					try {
						// The four checkbox and radio cases act on the current panel only when one
						// exists.
						if (panelQuestion != null) {
							panelQuestion.onSelectAllCheckBox();
						}
						// Released even when there was no panel, so the script waiting on this
						// call resumes in either case.
						if (jsmEventSynchronizeUICallback != null) {
							jsmEventSynchronizeUICallback.release();
						}
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_UNSELECT_ALL_CHECKBOX_OR_RADIOBUTTON: {
					try {
						if (panelQuestion != null) {
							panelQuestion.onUnselectAllCheckBoxOrRadioButton();
						}
						if (jsmEventSynchronizeUICallback != null) {
							jsmEventSynchronizeUICallback.release();
						}
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_SELECT_CHECKBOX_OR_RADIOBUTTON: {
					try {
						if (panelQuestion != null) {
							// params[0] is the value identifying which option to select.
							panelQuestion.onSelectCheckBoxOrRadioButton((String) params[0]);
						}
						if (jsmEventSynchronizeUICallback != null) {
							jsmEventSynchronizeUICallback.release();
						}
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_UNSELECT_CHECKBOX_OR_RADIOBUTTON: {
					try {
						if (panelQuestion != null) {
							// params[0] is the value identifying which option to clear.
							panelQuestion.onUnselectCheckBoxOrRadioButton((String) params[0]);
						}
						if (jsmEventSynchronizeUICallback != null) {
							jsmEventSynchronizeUICallback.release();
						}
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_SHOW_APP: {
					// Ignored without the app bar; otherwise the barcode form is closed first and
					// the app whose id is in params[0] is shown, with true as the second argument.
					if (mAppBarEnable == true) {
						try {
							closeAcquireCameraBarcode();
							final int appId = (Integer) params[0];
							getDataCollectionChoiceFragment().asyncShowAppUI(appId, true);
						} catch (Exception e) {
							Logger.e(e);
						}
					}
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_SHOW_TG_DETAIL: {
					try {
						// Closing the barcode form first is the same step taken before every
						// navigation case.
						closeAcquireCameraBarcode();
						// Uses the host's two-String overload, with params[0] and params[1] passed
						// as they came.
						mFrmMdcApp.showDetail((String) params[0], (String) params[1]);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_REFRESH: {
					jsRefresh();
				}
				break;

				case JSMEventID.EVENT_ID_JSMUI_NEXT: {
					try {
						// Closing the barcode form before moving on; params[0] is the validateAll
						// flag.
						closeAcquireCameraBarcode();
						boolean validateAll = (Boolean) params[0];
						mFrmMdcApp.asyncNext(validateAll);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_PREV: {
					try {
						closeAcquireCameraBarcode();
						// On the first question, going back aborts the collection with the host
						// callback disabled instead of moving back.
						if (appDataCollection.isFirstQuestion()) {
							mFrmMdcApp.abortCollection(false);
						} else {
							mFrmMdcApp.asyncBack();	
						}
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_GO_TO_FORM: {
					try {
						closeAcquireCameraBarcode();
						// Script order is jump idd, validateAll, altMode, which differs from the
						// argument order of asyncNextUI, so the values are reordered in the call.
						final int jumpIdd = (Integer) params[0];
						boolean validateAll = (Boolean) params[1];
						boolean altMode = (Boolean) params[2];
						asyncNextUI(altMode, jumpIdd, validateAll);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_UPDATE_BADGE_COUNTER: {
					// Ignored without the app bar; params[0] is the app id whose badge is
					// refreshed.
					if (mAppBarEnable == true) {
						try {
							int appId = (Integer) params[0];
							getDataCollectionChoiceFragment().updateBadgeCounter(appId);
						} catch (Exception e) {
							Logger.e(e);
						}
					}
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_CAPTURE_CAMERA_BARCODE: {
					try {
						// The casts fix the layout the script must send: nine entries in the order
						// read here; the host call gets null and 0 ahead of the forwarded values.
						boolean lastBarcodeAsResult = (Boolean) params[0];
						boolean showCameraButton = (Boolean) params[1];
						ArrayList<String> listOfAcceptedBarcode = (ArrayList<String>) params[2];
						boolean onlyFetchAndClose = (Boolean) params[3];
						boolean strictReadableChar = (Boolean) params[4]; 
						boolean colorSensible = (Boolean) params[5];
						int noReadingTimerMs = (Integer) params[6];
						ArrayList<String> listOfBeacons = (ArrayList<String>) params[7];
						JSBarcodeOverlay barcodeOverlay = (JSBarcodeOverlay) params[8];
						mFrmMdcApp.showBarcodeCaptureForm(
								null, 0, lastBarcodeAsResult, showCameraButton, listOfAcceptedBarcode, onlyFetchAndClose, strictReadableChar, listOfBeacons, barcodeOverlay);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_RESTORE_SCROLL_POSITION: {					
					try {
						boolean newValue = (Boolean) params[0];
						// params[0] turns automatic scroll-position restore on or off in the host.
						mFrmMdcApp.setAutoRestoreScrollPosition(newValue);
					} catch (Exception e) {
						Logger.e(e);
					}					
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_LOGOUT: {					
					try {
						mFrmMdcApp.logout();
					} catch (Exception e) {
						Logger.e(e);
					}					
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_SHOW_FORM_AS_DIALOG: {
					// Five params: layout id, title, id string, and whether commit and cancel are
					// offered.
					try {
						int layoutId = (Integer) params[0];
						String title = (String) params[1];
						String id = (String) params[2];
						boolean enableCommit = (Boolean) params[3];
						boolean enableCancel = (Boolean) params[4]; 
						mFrmMdcApp.showSingleFormAsDialog(layoutId, title, id, enableCommit, enableCancel);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_CLOSE_FORM_DIALOG: {
					try {
						int layoutId = (Integer) params[0];
						// Closes the dialog opened for that layout id; jsRefresh checks for such a
						// dialog before refreshing the form.
						mFrmMdcApp.dismissSingleFormDialog(layoutId);
					} catch (Exception e) {
						Logger.e(e);
					}					
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_SHARE_CONTENT: {
					try {
						// Share uses menu code 1 and OPEN_CONTENT uses 2; with no current panel
						// the call throws and is only logged.
						mFrmMdcApp.getCurrentPanelQuestion().onShareMenuClick(1);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_OPEN_CONTENT: {
					try {
						mFrmMdcApp.getCurrentPanelQuestion().onShareMenuClick(2);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;

				case JSMEventID.EVENT_ID_JSMUI_UPDATE_ACTION: {
					try {
						// hasAction is an int while hasOnlyAction is a boolean; the two labels
						// follow, and RESTORE_ACTION below undoes the change through the host.
						int hasAction = (Integer) params[0];
						boolean hasOnlyAction = (Boolean) params[1];
						String actionMainLabel = (String) params[2];
						String actionSubLabel = (String) params[3];
						mFrmMdcApp.updateQuestionAction(hasAction, hasOnlyAction, actionMainLabel, actionSubLabel);
					} catch (Exception e) {
						Logger.e(e);
					}					
				}
				break;

				case JSMEventID.EVENT_ID_JSMUI_RESTORE_ACTION: {
					try {
						mFrmMdcApp.restoreQuestionAction();
					} catch (Exception e) {
						Logger.e(e);
					}					
				}
				break;

				case JSMEventID.EVENT_ID_JSMUI_SHOW_LOGIN_FORM: {
					// Ignored when the app bar is disabled.
					if (mAppBarEnable == true) {
						try {
							getDataCollectionChoiceFragment().login();
						} catch (Exception e) {
							Logger.e(e);
						}
					}
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_SET_HEADER_IMAGE_SVG: {
					try {
						// params[0] is the navigation icon and params[1] the action icon, both SVG
						// strings.
						String headerIconNav = (String) params[0];
						String headerIconAction = (String) params[1];
						mFrmMdcApp.setQuestionHeaderImageSVG(headerIconNav, headerIconAction);
					} catch (Exception e) {
						Logger.e(e);
					}					
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_SET_PRIMARY_COLOR: {
					try {
						// This and the five colour cases below each take a single hex string in
						// params[0] and hand it to one host setter.
						String colorHex = (String) params[0];
						mFrmMdcApp.setPrimaryColor(colorHex);
					} catch (Exception e) {
						Logger.e(e);
					}					
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_SET_ACCENT_COLOR: {
					try {
						String colorHex = (String) params[0];
						mFrmMdcApp.setAccentColor(colorHex);
					} catch (Exception e) {
						Logger.e(e);
					}					
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_SET_APPBAR_BACKGROUND_COLOR: {
					try {
						String colorHex = (String) params[0];
						mFrmMdcApp.setAppBarBackgroundColor(colorHex);
					} catch (Exception e) {
						Logger.e(e);
					}					
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_SET_APPBAR_SELECTED_BUTTON_COLOR: {
					try {
						String colorHex = (String) params[0];
						mFrmMdcApp.setAppBarSelectedButtonColor(colorHex);
					} catch (Exception e) {
						Logger.e(e);
					}					
				}
				break;

				case JSMEventID.EVENT_ID_JSMUI_SET_APPBAR_UNSELECTED_BUTTON_COLOR: {
					try {
						String colorHex = (String) params[0];
						mFrmMdcApp.setAppBarUnselectedButtonColor(colorHex);
					} catch (Exception e) {
						Logger.e(e);
					}					
				}
				break;

				case JSMEventID.EVENT_ID_JSMUI_SET_TOOLBAR_FOREGROUND_COLOR: {
					try {
						String colorHex = (String) params[0];
						mFrmMdcApp.setToolBarForegroundColor(colorHex);
					} catch (Exception e) {
						Logger.e(e);
					}					
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_CAPTURE_CAMERA_PICTURE: {
					try {
						// params[0] selects the photo source that captureCameraPicture switches
						// on.
						captureCameraPicture((Integer) params[0]);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_SET_SIGNATURE_BACKGROUND_TEXT: {
					try {
						String backgroundText = (String) params[0];
						// params[0] is the text drawn behind the signature area.
						mFrmMdcApp.setSignatureBackgroundText(backgroundText);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;


				case JSMEventID.EVENT_ID_JSMUI_SET_KEEP_SCREEN_ON: {
					try {
						// params[0] turns keep-screen-on on or off in the host.
						boolean keepScreenOn = (Boolean) params[0];
						mFrmMdcApp.setKeepScreenOn(keepScreenOn);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;


				case JSMEventID.EVENT_ID_JSMDC_ABORT_COLLECTION: {
					try {
						// The script's flag is inverted, so true aborts without the host callback
						// and false aborts with it.
						closeAcquireCameraBarcode();
						boolean value = (Boolean) params[0];
						abortCollection(!value);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;


				case JSMEventID.EVENT_ID_JSMDC_SET_FORM_TITLE: {
					try {
						// No params are read; the host rebuilds the title from its own state.
						mFrmMdcApp.refreshTitle();
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;


				case JSMEventID.EVENT_ID_JSMDC_SET_APP_ICON: {
					try {
						// params[0] is the configuration id and params[1] the Base64 icon passed
						// to setAppIcon.
						int idq = (Integer) params[0];
						String b64Icon = (String) params[1];
						setAppIcon(idq, b64Icon);
					} catch (Exception e) {
						Logger.e(e);
					}					
				}
				break;


				case JSMEventID.EVENT_ID_JSMDC_START_TIMER: {
					try {
						int milliseconds = (Integer)params[0];
						// params[0] is the interval in milliseconds for the script timer.
						startJSTimer(milliseconds);
					} catch (Exception e) {
						Logger.e(e);
					}					
				}
				break;


				case JSMEventID.EVENT_ID_JSMDC_STOP_TIMER: {
					stopJSTimer();
				}
				break;


				case JSMEventID.EVENT_ID_JSMDC_START_NFC_READER: {
					try {
						mFrmMdcApp.startNfcReader();
					} catch (Exception e) {
						Logger.e(e);
					}	
				}
				break;


				case JSMEventID.EVENT_ID_JSMDC_STOP_NFC_READER: {
					// No try block, unlike the start case.
					mFrmMdcApp.stopNfcReader();
				}
				break;


				// ----------------------------------------------------------
				// Location
				// ----------------------------------------------------------


				case JSMEventID.EVENT_ID_JSMLOCATION_ON_LOCATION: {
					// params are the script's location reference id, address, latitude and
					// longitude; the reply reaches the script only after locationCallBack's delay.
					locationCallBack((Integer) params[0], false, (String) params[1], (Double) params[2], (Double) params[3]);
				}
				break; 


				case JSMEventID.EVENT_ID_JSMLOCATION_ON_TIMEOUT: {
					// A timeout sends the reference id with an empty address and 0.0 for both
					// coordinates.
					locationCallBack((Integer) params[0], true, "", 0.0, 0.0);
				}
				break;


				case JSMEventID.EVENT_ID_JSMLOCATION_SHOW_DEVICE_LOCATION_SETTINGS: {
					try {
						// No callback is passed to the settings prompt.
						AppLocation.getInstance().showMessageDeviceLocationSettings(mFrmMdcApp, null);
					} catch (Exception e) {
						Logger.e(e);
					}					
				}
				break;


				case JSMEventID.EVENT_ID_JSMLOCATION_START_LOCATION_TRACKER: {
					try {
						// Type 2 and type 0 are written to LocationParams. The event then tells
						// listeners to re-read the location settings; it is sticky, as the list
						// screen that reads them is paused (unsubscribed) while a questionnaire runs.
						LocationParams.getInstance().setType(2);
						EventBus.getDefault().postSticky( new ChangedDeviceLocationSettingsEvent() );
					} catch (Exception e) {
						Logger.e(e);
					}					
				}
				break;


				case JSMEventID.EVENT_ID_JSMLOCATION_STOP_LOCATION_TRACKER: {
					try {
						// Writes type 0, the counterpart of the type 2 written by
						// START_LOCATION_TRACKER, and posts the same sticky event.
						LocationParams.getInstance().setType(0);
						EventBus.getDefault().postSticky( new ChangedDeviceLocationSettingsEvent() );
					} catch (Exception e) {
						Logger.e(e);
					}					
				}
				break;


				case JSMEventID.EVENT_ID_JSMUTIL_START_SYNC:
				// Both ids share one path; params[0] is the integer sync type, converted in
				// startSync.
				case JSMEventID.EVENT_ID_JSMSYNC_START_SYNC: {
					try {
						startSync((Integer) params[0]);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;


				// ----------------------------------------------------------
				// Html panel
				// ----------------------------------------------------------


				case JSMEventID.EVENT_ID_JSMUTIL_FIRE_HTML_PANEL_EVENT: {
					// No try block; the current question and panel decide in fireHtmlPanelEvent
					// whether the event is delivered.
					fireHtmlPanelEvent((String) params[0]);
				}
				break;


				case JSMEventID.EVENT_ID_JSMINTENT_BROADCASTRECEIVER: {
					try {
						// Four params: action name, list of intent extras, the script's receiver
						// reference id and whether the timeout was reached.
						onBroadcastResult((String) params[0], (ArrayList<JSIntentExtra>) params[1], (Integer) params[2], (Boolean) params[3]);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;


				// ----------------------------------------------------------
				// Ble device integration
				// ----------------------------------------------------------


				case JSMEventID.EVENT_ID_JSMHEALTHDEVICE_CONNECT: {
					try {
						// params are model name, connection timeout in seconds and the data
						// trigger interval in milliseconds.
						healthDeviceConnect((String) params[0], (Integer) params[1], (Integer) params[2]);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;


				// ----------------------------------------------------------
				// Beacon and proximity
				// ----------------------------------------------------------


				case JSMEventID.EVENT_ID_JSMBEACON_SHOW_SETTING: {
					try {
						int beaconSettingsType = (Integer) params[0];
						// Types 1, 10 and 100 open calibration with UUID, major and minor strings;
						// 2 opens sensitivity; 3 opens registration with a boolean; other values
						// do nothing.
						switch (beaconSettingsType) {
							case 1:
							case 10:
							case 100:
								String beaconUUI = (String) params[1];
								String beaconMajor = (String) params[2];
								String beaconMinor = (String) params[3];
								showBeaconCalibrate(beaconUUI, beaconMajor, beaconMinor, beaconSettingsType);
								break;
							case 2:
								showBeaconSensibility();
								break;
							case 3:
								boolean startBeaconIfRegistered = (Boolean) params[1];
								showBeaconRegister(startBeaconIfRegistered);
								break;
							default:
								break;
						}
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;

				case JSMEventID.EVENT_ID_JSMDEVICESENSOR_EVENT_CALLBACK: {
					try {
						// Sensor type, event type and JSON data strings are passed through
						// unchanged.
						deviceSensorsCallback((String) params[0], (String) params[1], (String) params[2]);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;


				// ----------------------------------------------------------
				// Multi language
				// ----------------------------------------------------------


				case JSMEventID.EVENT_ID_JSMCONFIG_SET_LANG: {
					try {
						final String lang = (String) params[0];
						// setLang reports whether the language actually changed; when it did not,
						// nothing else happens.
						boolean hasChanged = AppLang.getInstance().setLang(lang);
						// Se la lingua cambia sincronizza
						if (hasChanged) {
							// A data sync runs first; only its success records the language as
							// last used and asks for a restart, so after a failed sync the stored
							// last language stays as before.
							startSync(SyncClient.SyncType.SYNC_DATA, new SuccessErrorCallback() {
								@Override
								public void onSuccess() {
									AppLang.getInstance().setLastLang(lang);
									restartAppRequired();
								}
								@Override
								public void onError(String errorMessage) {}								
							});
						}
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;


				// ----------------------------------------------------------
				// LiveData
				// ----------------------------------------------------------


				case JSMEventID.EVENT_ID_JSMSYNC_START_LIVE_DATA: {
					try {
						int queryId = (Integer) params[0];
						// params[0] is the query id whose live data the host starts.
						mFrmMdcApp.startLiveData(queryId);
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;


				case JSMEventID.EVENT_ID_JSMSYNC_STOP_LIVE_DATA: {
					try {
						mFrmMdcApp.stopLiveData();
					} catch (Exception e) {
						Logger.e(e);
					}
				}
				break;

			}
		}

		/**
		 * Chiamata che gestisce il ritorno dopo aver eseguito il wait release lato js
		 * @param idRefMessageCallback
		 * @param button
		 */
		private void messageDialogCallBack(int idRefMessageCallback, int button) {

			// Se catturo un errore visualizzo il problema
			final Question question = getCurrentDataCollection().getCurrentQuestion();
			// The script's return value decides what follows: a value above 1 is taken as the idd
			// to jump to, so 57 closes the barcode form and calls nextUI(NONE, true, 57, true),
			// while 0 or 1 just resumes barcode capture.
			JSReturnCallBack jsReturnCallBack = new JSReturnCallBack() {

				@Override
				public void onReturn(int result, boolean macroSetted) {
					// Se result e' maggiore di 1 allora si sposta e
					// salta
					if (result > 1) {
						// Chiude la camera per il barcode
						closeAcquireCameraBarcode();		
						// Effettua lo spostamento e flagga
						nextUI(FrmMdcAppController.NextForceIsLast.NONE, true, result,true);						
					} else {
						resumeAcquireBarcode();
					}
				}

				@Override
				public void onError(String errorDescription) {
					// A script error is shown and capture resumes, so scanning does not stay
					// paused after a failing callback.
					showJSErrorDialog(errorDescription);
					resumeAcquireBarcode();
				}
			};
			// Gestione del callback dell'MessageBox
			if ( ((question.getTipo() == 190) ||
					(question.getTipo() == 19)) &&
					(mJsContext == JSContext.JS_CONTEXT_FORM) ) {
				// Gestisce lo spostamento con il panel HtmlPanelApp
				PanelQuestionAnswerHtml mp = (PanelQuestionAnswerHtml) getCurrentPanelQuestion();
				// Reached for question types 190 or 19 in the form context: the current panel is
				// cast to the HTML answer panel, which runs the callback in its own script.
				mp.messageCallback(question.getIdd(), idRefMessageCallback, button, jsReturnCallBack);
			} else {
				// Every other case sends the callback to the global data-collection script with
				// the current question's idd.
				AppDataCollectionScript.getInstance().messageCallback(question.getIdd(), idRefMessageCallback, button, jsReturnCallBack);
			}
		}

		/**
		 * Chiamata che gestisce il ritorno dopo aver eseguito il wait release lato js
		 */
		private void locationCallBack(final int locationIdRef, final boolean timeOut, final String address, final double lat, final double lng) {

			// Attende 500 ms e poi richiama lo script
			MHandler handler = new MHandler() {
				// The current question is read when the delayed message runs, not when the
				// location event arrived.
				@Override
				public void handleMessage(Message msg) {

					// Recupera la question
					final Question question = getCurrentDataCollection().getCurrentQuestion();

					// Esegue il callback
					JSReturnCallBack jsReturnCallBack = new JSReturnCallBack() {

						@Override
						public void onReturn(int result, boolean macroSetted) {}

						@Override
						public void onError(String errorDescription) {
							showJSErrorDialog(errorDescription);
						}
					};

					// Esegue il callback
					AppDataCollectionScript.getInstance().locationCallback(question.getIdd(), locationIdRef, timeOut, address, lat, lng, jsReturnCallBack);					
				}
			};
			// Each location event creates its own handler and delayed message, so several events
			// each get their own 500 ms wait.
			handler.sendEmptyMessageDelayed(0, 500);
		}


		/**
		 * Genera l'evento per l'Html Panel con 1 parametro di tipo stringa
		 * @param data il dato di tipo stringa da inviare al metodo onHtmlPanelEvent
		 */
		private void fireHtmlPanelEvent(String data) {
			final Question question = getCurrentDataCollection().getCurrentQuestion();
			// Events are delivered only for question types 190 or 19 in the app context; in any
			// other case they are dropped without a message.
			if ( ((question.getTipo() == 190) ||
					(question.getTipo() == 19)) &&
					(mJsContext == JSContext.JS_CONTEXT_APP) ) {
				PanelQuestionAnswerHtml htmlPanel = (PanelQuestionAnswerHtml) getCurrentPanelQuestion();
				if (htmlPanel != null) {
					JSReturnCallBack jsReturnCallBack = new JSReturnCallBack() {
						@Override
						public void onReturn(int result, boolean macroSetted) {}
						@Override
						public void onError(String errorDescription) {
							showJSErrorDialog(errorDescription);
						}
					};
					// The panel runs the event in its own script with the current question's idd
					// and the single string.
					htmlPanel.fireHtmlPanelEvent(question.getIdd(), data, jsReturnCallBack);
				} else {
					final String errorDescription = "HtmlPanel not exist.\nTry to use method in other event.";
					// A fixed text tells the script author the panel was missing when the event
					// fired.
					showJSErrorDialog(errorDescription);
				}
			}
		}

		/**
		 * Recupera l'oggetto FrmBarcode
		 * @return
		 */
		private FrmBarcode getBarcodeForm() {
			// Returns null unless the top form is a FrmBarcode; an exception while looking is
			// logged and also yields null.
			FrmBarcode frmBarcode = null;
			try {
				FrmModel frmModel = FrmModel.getLastShowedForm();
				if (frmModel instanceof FrmBarcode) {
					frmBarcode = (FrmBarcode)FrmModel.getLastShowedForm();
				}
			} catch (Exception e) {
				Logger.e(e);;			
			}
			return frmBarcode;
		}

		/**
		 * Metodo che va a mettere in pausa la lettura del lettore Barcode interno
		 */
		private void pauseAcquireBarcode() {
			// Pauses the barcode form, if shown, and the IP barcode manager, so both capture paths
			// stop while a message box is open.
			FrmBarcode frmBarcode = getBarcodeForm();
			if (frmBarcode != null) {
				frmBarcode.pauseAcquireBarcode();
			}
			// Mette in pausa il barcode manager
			IpBarcodeManager.getInstance().pauseBarcodeCapture();
		}

		/**
		 * Metodo che va a riavviare la lettura del lettore Barcode interno
		 */
		private void resumeAcquireBarcode() {
			// Counterpart of pauseAcquireBarcode, called from the message-box handlers and
			// messageDialogCallBack.
			FrmBarcode frmBarcode = getBarcodeForm();
			if (frmBarcode != null) {
				frmBarcode.resumeAcquireBarcode();
			}
			// Riavvia il barcode manager
			IpBarcodeManager.getInstance().resumeBarcodeCapture();
		}

		/**
		 * Metodo che va a chiudere la form del barcode nel caso sia aperta
		 */
		private void closeAcquireCameraBarcode() {
			// Finishes the barcode form if it is on top; navigation cases call this before moving
			// so the form does not stay above the next question.
			FrmBarcode frmBarcode = getBarcodeForm();
			if (frmBarcode != null) {
				frmBarcode.finish();
			}
		}

		/**
		 * Callback di un messaggio broadcast attraverso script
		 * @param broadcastActionName
		 * @param listOfJSIntentExtra
		 * @param broadcastReceiverIdRef
		 * @param timeoutReached
		 */
		private void onBroadcastResult(String broadcastActionName, ArrayList<JSIntentExtra> listOfJSIntentExtra, int broadcastReceiverIdRef, boolean timeoutReached) {
			// The script's return value is ignored; only errors are shown.
			JSReturnCallBack callback = new JSReturnCallBack() {
				@Override
				public void onReturn(int result, boolean macroSetted) {}
				@Override
				public void onError(String e) {
					showJSErrorDialog(e);
				}
			};
			// Esegue il callback sullo script
			AppDataCollectionScript.getInstance().onBroadcastReceiverApp(broadcastActionName, listOfJSIntentExtra, broadcastReceiverIdRef, timeoutReached, callback);
		}

		/**
		 * Start the sync local and remote
		 * @param syncTypeValue The sync type (see {@link SyncClient.SyncType})
		 */
		private void startSync(int syncTypeValue) {
			// No completion callback is passed for script-started syncs.
			startSync(syncTypeValue, null);			
		}

		/**
		 * Start the sync local and remote
		 * @param syncTypeValue The sync type (see {@link SyncClient.SyncType})
		 * @param successErrorCallback The callback to send to JS
		 */
		private void startSync(int syncTypeValue, final SuccessErrorCallback successErrorCallback) {
			try {
				// The integer is mapped to a SyncType; a conversion failure is logged and no sync
				// starts.
				startSync(SyncClient.SyncType.valueOf(syncTypeValue), successErrorCallback);
			} catch (Exception e) {
				Logger.e(e);
			}  
		}

		/**
		 * Start the sync local and remote
		 * @param syncType The sync type (see {@link SyncClient.SyncType})
		 * @param successErrorCallback The callback to send to JS 
		 */
		private void startSync(SyncClient.SyncType syncType, final SuccessErrorCallback successErrorCallback) {
			// With the app bar, the choice fragment runs the sync; without it, the sync runs
			// locally through _startSyncUI with the dialog shown.
			if (mAppBarEnable == true) {
				try {
					// Se si tratta del sync media in background avvia il sync senza UI
					if (syncType == SyncClient.SyncType.SYNC_DATA_SEND_MEDIA_ONLY_BACKGROUND) {
						// The media-only background type starts without any sync UI and without
						// the completion callback.
						getDataCollectionChoiceFragment().startSyncMediaBackground();
					} else {						
						// The label identifies the caller to the fragment, which receives the sync
						// type and the callback.
						getDataCollectionChoiceFragment().startSyncUI("MdcAppJSMEventListenerImpl.startSync", syncType, successErrorCallback);
					}
				} catch (Exception e) {
					Logger.e(e);
				}
			} else {
				_startSyncUI(true, successErrorCallback);
			}			
		}

		/**
		 * Start the synchronization
		 */
		private void _startSyncUI(final boolean showDialog, final SuccessErrorCallback successErrorCallback) {


			// Imposta lo stato occupato altrimenti ritorna
			if (!AppStatus.ifFreeSetBusy("MdcAppJSMEventListenerImpl.startSyncUI")) {
				// When another operation holds the busy state, the sync is skipped and
				// successErrorCallback is not called.
				return;
			}

			// Esegue la sincronizzazione
			_startSync(showDialog, successErrorCallback);

		}


		/**
		 * Start the sync
		 * @param showDialog Display or not the dialog			
		 * @param successErrorCallback the callback to fire on success or error
		 */
		private void _startSync(final boolean showDialog, final SuccessErrorCallback successErrorCallback) {

			// Ottiene istanza del sync manager
			AppSyncProcess appSyncProcess = AppSyncProcess.getInstance();
			SyncDataCallback syncDataCallback = new SyncDataCallback() {
				@Override
				public void onSuccess(boolean fullSync, boolean restartApp, int sentIdgr, int sentFile, DataChanged dataChanged) {

					// Tipo di sincronizzazione eseguita
					int syncResult = SyncClient.SyncType.SYNC_DATA.getValue();
					// The script learns what ran: SYNC_DATA_ALL's value after a full sync,
					// otherwise SYNC_DATA's value.
					if (fullSync) {
						syncResult = SyncClient.SyncType.SYNC_DATA_ALL.getValue();
					}

					// Notifica la fine della sincronizzazione allo script
					AppDataCollectionScript.getInstance().endSyncCallback(AppDataCollection.getInstance().getCurrentQuestion().getIdd(),
							true, syncResult, new JSReturnCallBack() {

								@Override
								public void onReturn(int result, boolean macroSetted) {
									// The busy state taken in _startSyncUI is released only after
									// the script has processed the end-of-sync callback.
									AppStatus.release("MdcAppJSMEventListenerImpl.startSync.onSuccess.endSyncCallback.onReturn("+result+")");

									// Se vi e' un callback nel field ritorna l'esito
									if (successErrorCallback != null) {
										successErrorCallback.onSuccess();
									}
								}

								@Override
								public void onError(String errorDescription) {
									showJSErrorDialog(errorDescription);
									// On a script error the waiting dialog is also dismissed
									// before the busy state is released.
									ProgressDialog.dismissWaitingDialog();
									AppStatus.release("MdcAppJSMEventListenerImpl.startSync.onSuccess.endSyncCallback.onError("+errorDescription+")");

									// Se vi e' un callback nel field ritorna l'esito
									if (successErrorCallback != null) {
										successErrorCallback.onSuccess();
									}
								}
							});
				}



				@Override
				public void onFailure() {

					// Notifica la fine della sincronizzazione allo script
					int syncResult = SyncClient.SyncType.SYNC_DATA.getValue();
					// A failure always reports SYNC_DATA's value with false as the outcome.
					AppDataCollectionScript.getInstance().endSyncCallback(AppDataCollection.getInstance().getCurrentQuestion().getIdd(),
							false, syncResult, new JSReturnCallBack() {

								@Override
								public void onReturn(int result, boolean macroSetted) {
									AppStatus.release("MdcAppJSMEventListenerImpl.startSync.onFailure.endSyncCallback.onReturn("+result+")");

									// Se vi e' un callback nel field ritorna l'esito
									if (successErrorCallback != null) {
										// The callback gets an empty message when the script
										// handled the failure without error.
										successErrorCallback.onError("");
									}
								}

								@Override
								public void onError(String errorDescription) {
									showJSErrorDialog(errorDescription);
									ProgressDialog.dismissWaitingDialog();
									AppStatus.release("MdcAppJSMEventListenerImpl.startSync.onFailure.endSyncCallback.onError("+errorDescription+")");

									// Se vi e' un callback nel field ritorna l'esito
									if (successErrorCallback != null) {
										successErrorCallback.onError(errorDescription);
									}
								}
							});
				}
			};
			// Sincronizza i dati con il server
			if (appSyncProcess.syncData(mFrmMdcApp, syncDataCallback)) {
				// Se visualizza dialog il locker lo visualizza il controller 
				if (showDialog) {
					// The dialog is shown only when syncData accepted the request and the caller
					// asked for it.
					showSyncDialog();
				}
			}
		}


		/**
		 * Handle the restart after the language switch 
		 */
		private void restartAppRequired() {
			// Runs on the main thread after a 500 ms delay, since it builds and shows a dialog.
			MUiThread.runOnMainThread(new Runnable() { public void run() {
				// Alert the user
				CustomDialogBuilder builder = new CustomDialogBuilder(mFrmMdcApp);
				builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
				builder.setTitle(mFrmMdcApp.getString(R.string.appName));
				builder.setContent(mFrmMdcApp.getString(R.string.msgConfRestart));
				// Not cancelable, so the only way out is the OK button, which closes every
				// activity.
				builder.setCancelable(false);
				builder.setPositiveButton(mFrmMdcApp.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int idOnClick) {
						mFrmMdcApp.closeAllActivities();
					}
				});
				builder.show();
			}}, 500);
		}


		/**
		 * Save the new app icon
		 * @param mobileConfId
		 * @param base64LetterIcon
		 */
		private void setAppIcon(int mobileConfId, String base64LetterIcon) {
			// Aggiorna il parametro
			ParamTableQuestionnaireCustomIcon paramTableQuestionnaireCustomIcon = new ParamTableQuestionnaireCustomIcon(mobileConfId, base64LetterIcon);
			// The icon is stored as a parameter first, so it persists even when the app bar is
			// off.
			AppParam appParam = AppParam.getInstance();
			appParam.setParam(paramTableQuestionnaireCustomIcon);
			// Aggiorna la barra dei bottoni solo se il menu e' attivo
			if (mAppBarEnable == true) {
				// Only the bar is redrawn here; without the app bar the stored parameter is the
				// only effect.
				getDataCollectionChoiceFragment().setAppIcon(mobileConfId, base64LetterIcon);
			}
		}


		/**
		 * Source 1 takes a photo, 2 takes one with true as an extra argument, 3 picks from the
		 * gallery; any other value starts nothing and the script never gets a picture callback.
		 */
		private void captureCameraPicture(int source) {


			// ---------------------------------------------------------------------------------------
			// Take picture
			// ---------------------------------------------------------------------------------------			

			FrmModelTakeOrPickPhotoCallback takePhotoCallback = bitmap -> {

				// Mostra il caricamento e attende prima di salvare l'immagine
				ProgressDialog.showWaitingDialog(mFrmMdcApp);
				// Saving runs from a handler message 100 ms after the waiting dialog is shown, not
				// inside the photo callback.
				MHandler handler = new MHandler() {
					@Override
					public void handleMessage(Message msg) {

						// Prende il path del file immagine (vuoto se non salvata)
						String fileImage = "";

						// Se possibile salva l'immagine scattata
						if (bitmap != null) {

							// Rieffettua il resize dell'immagine
							Bitmap resizedBitmap = AppImage.resize(bitmap, AppConfig.getInstance().getStringValue("mediacaptureurispecs"), 0, 0);

							// Ottiene la directory dei dati scaricati
							File dirPar = new File(AppResources.getDownloadFolder());

							// Prende il percorso finale e inizializza
							// l'oggetto File
							File tmpDir = new File(dirPar, "tmp");
							// The result of mkdirs is not checked; if the folder is missing,
							// opening the stream throws and the path stays empty.
							tmpDir.mkdirs();
							// Files are named by the current time in milliseconds with a .jpg
							// extension inside the download folder's tmp subfolder.
							File fileToWrite = new File(tmpDir, System.currentTimeMillis() + ".jpg");

							// Salva l'immagine
							FileOutputStream out = null;
							try {
								out = new FileOutputStream(fileToWrite);
								// Written as JPEG at quality 100; the path is set only after
								// compress returns.
								resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
								fileImage = fileToWrite.getAbsolutePath();
							} catch (Exception e) {
								Logger.e(e);
							} finally {
								// Closed in finally so the stream is released on both success and
								// failure.
								IOUtils.closeSilently(out);
							}
						}

						// Chiude il caricamento a scomparsa
						ProgressDialog.dismissWaitingDialog();

						// Passa il path dell'immagine allo script
						Question question = getCurrentDataCollection().getCurrentQuestion();
						JSReturnCallBack jsReturnCallBack = new JSReturnCallBack() {
							@Override
							public void onReturn(int result, boolean macroSetted) {}
							@Override
							public void onError(String errorDescription) {
								showJSErrorDialog(errorDescription);
							}
						};
						// The script receives the saved path, or an empty string, for the question
						// current at save time.
						AppDataCollectionScript.getInstance().pictureCallback(question.getIdd(), fileImage, jsReturnCallBack);
					}
				};
				handler.sendEmptyMessageDelayed(0, 100);
			};

			// Identifies source of the photo
			switch (source) {
			case 1:
				// Each source hands the same callback to the host, so saving and reporting are
				// identical for all three.
				mFrmMdcApp.takePhoto(takePhotoCallback);
				break;
			case 2:
				mFrmMdcApp.takePhoto(true, takePhotoCallback);
				break;
			case 3:
				// Photo gallery
				mFrmMdcApp.pickPhoto(takePhotoCallback);
				break;
			default:
				break;
			}

		}

		/**
		 * Init, connects and record bluetooth health device values
		 * @param model The device model type
		 * @param timeout The connection timeout	
		 * @param triggerTimeMillis The time interval to retrieve health device data
		 */
		private void healthDeviceConnect(String model, int timeout, int triggerTimeMillis) {

			// Creates handler to receive the callback
			// Message codes: 1 connected, 2 scan timeout, 3 disconnected, 4 data changed, 5 error
			MHandler callbackHandler = new MHandler() {
				@Override
				public void handleMessage(Message msg) {
					// Used only by codes 4 and 5, which carry a string in msg.obj.
					String stringValue = "";
					switch (msg.what) {
					
					case 1: {
						healthDeviceCallback(model, "ON_CONNECTED", "");
						Logger.d(TAG, "healthDeviceConnect.callback: ON_CONNECTED");
					}
					break;
					
					case 2: {
						healthDeviceCallback(model, "ON_SCAN_TIMEOUT", "");
						Logger.d(TAG, "healthDeviceConnect.callback: ON_SCAN_TIMEOUT");
					}
					break;
					
					case 3: {
						healthDeviceCallback(model, "ON_DISCONNECTED", "");
						Logger.d(TAG, "healthDeviceConnect.callback: ON_DISCONNECTED");
					}
					break;
					
					case 4: {
						// For code 4 the payload is the JSON built in onDataChange.
						stringValue = (String)msg.obj;
						healthDeviceCallback(model, "ON_DATA_CHANGED", stringValue);
						Logger.d(TAG, "healthDeviceConnect.callback: ON_DATA_CHANGED");
					}
					break;
					
					case 5: {
						stringValue = (String)msg.obj;
						// For code 5 the payload is the error text built in this method.
						healthDeviceCallback(model, "ON_ERROR", stringValue);
						Logger.d(TAG, "healthDeviceConnect.callback: ON_ERROR");
					}
					break;
					

					default: {
						// Nothing to do
					}
					break;

					}
				}
			};

			// Check bluetooth
			mFrmMdcApp.requestBleEnabled(new SuccessErrorCallback() {
				@Override
				public void onSuccess() {
					try {
						// Connects to device
						if (model.equalsIgnoreCase("OXY_ADF_B06")) {
							Ble_ADF_B06 oxy = new Ble_ADF_B06(mFrmMdcApp, new Ble_ADF_B06_Callback() {
								@Override
								public void onConnected() {
									// The device callbacks only send codes to callbackHandler, so
									// script callbacks are made from the handler rather than from
									// the device callback's thread.
									callbackHandler.sendEmptyMessage(1);
								}
								@Override
								public void onScanTimeout() {
									callbackHandler.sendEmptyMessage(2);
								}
								@Override
								public void onDisconnected() {
									callbackHandler.sendEmptyMessage(3);
								}

								@Override
								public void onDataChange(List<OxyPulseOsPi> pulseOsPiList,List<OxyPlethystogram> plethystogramList){
									// Recupera i dati separandoli
									JSMHealthDevice.OxyData oxyData = new JSMHealthDevice.OxyData();
									// Both measurement lists are wrapped in one object and
									// serialized with Gson, so the script receives a single JSON
									// string per change.
									oxyData.setPulseOsPisList(pulseOsPiList);
									oxyData.setPlethystogramList(plethystogramList);
									// Convert data to JSON
									Gson gson = new Gson();
									String stringValue = gson.toJson(oxyData);
									Message msg = callbackHandler.obtainMessage(4, stringValue);
									callbackHandler.sendMessage(msg);				
								}
							});
							// Set connection parameters
							oxy.setOnDataChangeEventTriggerMillis(triggerTimeMillis);
							// Connection to the first discovered device (the script gives seconds)
							oxy.connectToFirstDiscoveredDevice(timeout * 1000);
						} else {
							// Error
							Message msg = callbackHandler.obtainMessage(5, "Unknown device: "+model);
							callbackHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						// Error
						Message msg = callbackHandler.obtainMessage(5, "Exception: "+e.getMessage());
						callbackHandler.sendMessage(msg);
						Logger.e(e);
					}
				}
				@Override
				public void onError(String errorMessage) {
					// Error if bt permission denied!
					Message msg = callbackHandler.obtainMessage(5, "Bt permission denied");
					callbackHandler.sendMessage(msg);
				}
			});
		}


		private void healthDeviceCallback(String model, String event, String data) {
			try {
				// Reads the current question from the AppDataCollection singleton, not through the
				// host; an exception here, as when no question is current, is shown as a script
				// error.
				Question question = AppDataCollection.getInstance().getCurrentQuestion();
				// The model, the event name such as "ON_CONNECTED" and the data string are passed
				// to the script with the question's idd; the return value is ignored.
				AppDataCollectionScript.getInstance().healthDeviceCallback(question.getIdd(), model, event, data, new JSReturnCallBack() {
					@Override
					public void onError(String errorDescription) {
						showJSErrorDialog(errorDescription);
					}					
					@Override
					public void onReturn(int result, boolean macroSetted) {}
				});
			} catch (Exception e) {
				showJSErrorDialog(e.getMessage());
			}
		}


		/**
		 * Shows the beacon calibration
		 */
		private void showBeaconCalibrate(String uuid, String major, String minor, int beaconSettingsType) {
			Bundle extra = new Bundle();
			// The bundle keys are the contract with FrmBeaconSetting; keysettingtype carries the
			// type the script asked for, 1, 10 or 100.
			extra.putString("keybeaconuuid", uuid);
			extra.putString("keybeaconmajor", major);
			extra.putString("keybeaconminor", minor);
			extra.putInt("keysettingtype", beaconSettingsType);
			mFrmMdcApp.showForm(FrmBeaconSetting.class, extra);
		}

		/**
		 * Shows the beacon sensibility
		 */
		private void showBeaconSensibility() {
			Bundle bundle = new Bundle();
			// Sensitivity mode is selected by keysettingtype 2 alone; no beacon identifiers are
			// sent.
			bundle.putInt("keysettingtype", 2);
			mFrmMdcApp.showForm(FrmBeaconSetting.class, bundle);
		}

		/**
		 * Shows the beacon registration
		 */
		private void showBeaconRegister(boolean startIfRegistered) {
			Bundle bundle = new Bundle();
			bundle.putInt("keysettingtype", 3);
			// Registration mode 3 also carries whether to start beacons if they are already
			// registered.
			bundle.putBoolean("keybeaconstartifregistered", startIfRegistered);
			mFrmMdcApp.showForm(FrmBeaconSetting.class, bundle);
		}

		/**
		 * Send the android device sensor data to js
		 * @param sensorTypeString
		 * @param eventTypeString
		 * @param sensorJsonData
		 */
		private void deviceSensorsCallback(String sensorTypeString, String eventTypeString, String sensorJsonData) {
			try {
				// Like healthDeviceCallback, errors thrown before or during the call are shown as
				// script errors and the return value is ignored.
				Question question = AppDataCollection.getInstance().getCurrentQuestion();
				AppDataCollectionScript.getInstance().deviceSensorsCallback(question.getIdd(), sensorTypeString, eventTypeString, sensorJsonData, new JSReturnCallBack() {
					@Override
					public void onError(String errorDescription) {
						showJSErrorDialog(errorDescription);
					}					
					@Override
					public void onReturn(int result, boolean macroSetted) {}
				});
			} catch (Exception e) {
				showJSErrorDialog(e.getMessage());
			}			
		}

	}



}
