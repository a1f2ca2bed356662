/*
 * Drives a question-by-question data collection screen, letting a script engine
 * (AppDataCollectionScript) approve or redirect each step through JSReturnCallBack results, where
 * a result below 1 refuses, 1 allows and a value above 1 names the idd of a question to jump to.
 * User navigation goes through nextUI/backUI, which take the AppStatus busy lock. next/back then
 * store the panel answer, run the script's exitQuestion, ask AppDataCollection for the next
 * question and map its code through getNextAction. refresh shows that question and runs
 * enterQuestion and enteredQuestion, and the paths that stop call AppStatus.release. Device events
 * (barcodes, NFC, beacons, lookup clicks, timers, payments) are forwarded to the script with the
 * current question idd and may start such a jump. Finishing goes storeCollection, optional
 * location fix, exitApp, store, closeCollection, while aborts and drafts end in closeCollection
 * too.
 */
package com.belsaro.mdc.android.gui.mdcapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.Html;
import android.widget.TextView;

import com.google.gson.Gson;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.nfc.NfcData;
import com.belsaro.mdc.android.advancedfeatures.nfc.NfcDataRecord;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppDataCollectionSummary;
import com.belsaro.mdc.android.app.AppLocation;
import com.belsaro.mdc.android.app.AppStatus;
import com.belsaro.mdc.android.app.callback.datacollection.AppDataCollectionScriptCallback;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.MessageDialog;
import com.belsaro.mdc.android.gui.dialog.PrintDataCollectionSummaryDialog;
import com.belsaro.mdc.android.gui.dialog.callback.PrintDataCollectionSummaryDialogCallback;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.fragment.FrgDataCollectionChoice;
import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelRequestPermissionCallback;
import com.belsaro.mdc.android.gui.panel.PanelQuestion;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Answer;
import com.belsaro.mdc.android.model.AnswerExt;
import com.belsaro.mdc.android.model.IncludedLibFile;
import com.belsaro.mdc.android.model.LocationData;
import com.belsaro.mdc.android.model.MdcBeacon;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.QuestionAction;
import com.belsaro.mdc.android.model.QuestionnaireExt;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.os.MHandler;
import com.belsaro.mdc.android.os.MUiThread;
import com.belsaro.mdc.android.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.script.util.JSUtils;
import com.belsaro.mdc.android.util.DateTimeUtil;
import com.belsaro.mdc.android.util.callback.FinishCallback;

import java.util.ArrayList;

/**
 * Implements AppConfig.ParamsKeys only to bring its constants into scope; every method works on
 * the FrmMdcApp activity passed to the constructor and on the script singleton.
 */
class FrmMdcAppController implements AppConfig.ParamsKeys {


	/**
	 * Tag passed to the logger in closeCollection's error path.
	 */
	private static final String TAG = "FRM_MDCAPP_CONTROLLER";

	// Module Variables
	private FrmMdcApp mFrmMdcApp = null;
	/**
	 * Static, so the last refreshed question idd outlives this controller instance and is shared
	 * by every instance; starts at 0 and is compared in refresh to tell a repeated refresh of the
	 * same question from a move to another one.
	 */
	private static int mLastRefreshedIdd = 0;
	/**
	 * Set to true by refresh on the first question; until then onResume does not notify the
	 * script.
	 */
	private boolean mAppEntered = false;
	/**
	 * Read once in the constructor, so later config changes do not affect this instance; selects
	 * which branch closeCollection takes.
	 */
	private boolean mAppBarEnable = false;

	// Enumeration
	enum NextAction {STOP, NEXT, LAST};
	/**
	 * FROM_ACTION makes next treat the current step as the last one whatever isLastQuestion says,
	 * and skips the save confirmation dialog.
	 */
	enum NextForceIsLast {NONE, FROM_ACTION};
	/**
	 * Mapped in onCameraBarcodeData to the source string passed to the script's barcodeData.
	 */
	enum BarcodeType {CAMERA, CAMERA_BULK_SINGLE, CAMERA_BULK_FINISH, CAMERA_CLOSE}

	// Constructor
	FrmMdcAppController(FrmMdcApp frmApp){
		mFrmMdcApp = frmApp;
		AppConfig appConfig = AppConfig.getInstance();
		// Value of the "guicustomenableappbar" key, fixed for the controller's lifetime.
		mAppBarEnable = appConfig.getBooleanValue("guicustomenableappbar");
	}

	/**
	 * Notifies the script that the app is back in foreground
	 */
	void onResume(){

		// Solo se l'app era gia entrata in esecuzione (vedi mAppEntered)
		if (mAppEntered){
			// The script may answer with a question idd to jump to; nothing else changes on
			// resume.
			AppDataCollectionScript.getInstance().onForegroundApp(new JSReturnCallBack() {

				@Override
				public void onReturn(int jsResult, boolean methodImplemented) {
					// Above 1 means a target idd: nextUI jumps there with validation and the exit
					// script skipped, and it does nothing if the busy lock is already held.
					if (jsResult > 1)
						nextUI(NextForceIsLast.NONE, true, jsResult, true);
				}

				@Override
				public void onError(String jsMessage) {
					showJSErrorDialog(jsMessage);
				}
			});
		}
	}

	// =========================================================
	// 	Metodi helper
	// =========================================================

	final void showJSErrorDialog(String jsMessage){
		// Every script error in this controller ends here, passing the activity so JSUtils can
		// show the error against it.
		JSUtils.catchJsError(mFrmMdcApp, jsMessage);
	}

	private void showJSPanel (int jsPanelHeight, boolean isPercentHeight, boolean visible){
		mFrmMdcApp.showJSPanel(jsPanelHeight, isPercentHeight, visible);
	}

	private void hideJSPanel(boolean visible) {
		mFrmMdcApp.hideJSPanel(visible);		
	}

	private String getString(int id){
		return mFrmMdcApp.getString(id);
	}

	/**
	 * Read through the activity on every call rather than cached, so each method sees the
	 * collection the activity currently holds.
	 */
	private AppDataCollection getCurrentDataCollection() {
		return mFrmMdcApp.getCurrentDataCollection();
	}

	private void showWaitingDialog(){
		ProgressDialog.showWaitingDialog(mFrmMdcApp);
	}

	private FrgDataCollectionChoice getDataCollectionChoiceFragment(){
		return mFrmMdcApp.getDataCollectionChoiceFragment();
	}

	private void hideWaitingDialog() {
		ProgressDialog.dismissWaitingDialog();
	}

	private void showDetail(TabGenDef tgDef, TabGen tg) {
		mFrmMdcApp.showDetail(tgDef, tg);
	}

	// =========================================================
	// 	Navigation
	// =========================================================

	void asyncBackUI(){
		// The public entry stores the current answer before going back (evalSkipLogic true).
		asyncBackUI(true);
	}

	/**
	 * The first-question check is done before posting and again inside back, because the state can
	 * change between posting and handling.
	 */
	private void asyncBackUI(final boolean evalSkipLogic){
		if (getCurrentDataCollection().isFirstQuestion()) {
			return;
		}
		// Defers backUI to a later message via MHandler instead of running it inside the caller.
		new MHandler() {
			public void handleMessage(Message msg) {
				backUI(evalSkipLogic);			   
			}
		}.sendEmptyMessage(0);
	}

	private void backUI(final boolean evalSkipLogic){
		// If another navigation holds the lock the back request is dropped, not queued.
		if (!AppStatus.ifFreeSetBusy("FrmMdcAppController.backUI"))
			return;
		back(evalSkipLogic);
	}

	void asyncBack() {
		asyncBack(true);
	}

	/**
	 * Unlike asyncBackUI, the posted call goes straight to back without taking the AppStatus busy
	 * lock.
	 */
	private void asyncBack(final boolean evalSkipLogic) {

		if (getCurrentDataCollection().isFirstQuestion()) {
			return;
		}

		new MHandler() {
			@Override
			public void handleMessage(Message msg) {
				back(evalSkipLogic);
			}
		}.sendEmptyMessage(0);
	}

	/**
	 * Leaves the current question: optional answer store, panel beforeBack and onExit, then the
	 * script's exitQuestion with the back flag, whose result decides whether to go to the previous
	 * question, jump, or stay.
	 */
	private void back(final boolean evalSkipLogic) {

		final AppDataCollection mAppDataCollection = getCurrentDataCollection();
		final PanelQuestion panelQuestion = mFrmMdcApp.getCurrentPanelQuestion();

		// Se siamo alla prima domanda non possiamo tornare indietro
		if (mAppDataCollection.isFirstQuestion()) {
			return;
		}

		// Get current Question
		Question currentQuestion = mAppDataCollection.getCurrentQuestion();

		// Se richiesto salva il valore della risposta corrente
		if(evalSkipLogic) {
			// Stores with storeSummary false, so the question's summary row is cleared while its
			// answer is kept.
			storeCurrentQuestionAnswerValue(false);
		}

		if(panelQuestion != null){
			// The panel gets beforeBack and then onExit(true, false) before the script runs, so
			// the panel has finished leaving before exitQuestion sees the state.
			panelQuestion.beforeBack();
		}

		// On Exit panel question
		if(panelQuestion != null) {
			panelQuestion.onExit(true, false);
		}

		// script execute exitQuestion (prev)
		AppDataCollectionScript.getInstance().exitQuestion(currentQuestion.getIdd(), true, new JSReturnCallBack() {

			@Override
			public void onError(String jsMessage) {
				AppStatus.release("FrmMdcAppController.backUI.exitQuestion.onFailure");
				showJSErrorDialog(jsMessage);
			}

			@Override
			public void onReturn(int jsResult, boolean methodImplemented) {

				// Result convention: below 1 refuses the move and releases the lock; exactly 1
				// steps back with prevQuestion; above 1 is a target idd, e.g. 42 makes
				// nextQuestion(42) pick question 42.
				if (jsResult >= 1){
					// l'utente HA IL PERMESSO di tornare alla domanda precedente
					if (!mAppDataCollection.isFirstQuestion()) {

						if (jsResult > 1){
							// lo script ha indicato la domanda su cui andare

							// leggi il nuovo oggetto NextAction dell adc e aggiorna il current prima di chiamare refresh()
							AppDataCollection.NextAction nextAction = mAppDataCollection.nextQuestion(jsResult);
							// getNextAction may show dialogs or start a store or abort; only NEXT
							// refreshes and only STOP releases here, so a LAST result leaves the
							// lock to the store flow it started.
							NextAction nextActionValidation = getNextAction(nextAction.getNextActionCode());

							if (nextActionValidation == NextAction.NEXT){
								refresh(false); // refresh UI
							}
							else if (nextActionValidation == NextAction.STOP){
								// nix
								AppStatus.release("FrmMdcAppController.backUI.exitQuestion.onReturn("+jsResult+")");
							}
						}else {
							// refresh(false) with movenext false lets refresh mark the visit as
							// coming from back when the idd differs from the last one shown.
							mAppDataCollection.prevQuestion();

							refresh(false); // refresh UI
						}
					}
				}
				else{
					// l'utente non ha il permesso di tornare alla domanda precedente
					AppStatus.release("FrmMdcAppController.backUI.exitQuestion.onReturn("+jsResult+")");
				}
			}
		});
	}

	/**
	 * Shows the waiting dialog first, then posts storeCollection with a 100 ms delay; used after a
	 * confirm dialog, while getNextAction and next also call storeCollection directly.
	 */
	private void asyncStoreCollection() {

		showWaitingDialog();
		new MHandler() {
			@Override
			public void handleMessage(Message msg) {
				storeCollection();
			}
		}.sendEmptyMessageDelayed(0, 100);
	}

	/**
	 * Finishes a collection: when the questionnaire asks for a location it gets permission and a
	 * fix, then hands off to storeCollectionHelper through lastLocationHandler, whose message
	 * codes are 1 (required location missing), 2 (optional location missing, store without it) and
	 * 3 (fix in msg.obj).
	 */
	private void storeCollection() {

		final AppDataCollection mAppDataCollection = getCurrentDataCollection();

		// Create handler to launch close collection
		MHandler  lastLocationHandler = new MHandler() {
			@Override
			public void handleMessage(Message msg) {
				// The waiting dialog is hidden for every message before the switch, including the
				// location waiting dialog shown below.
				hideWaitingDialog();
				switch (msg.what) {
				// Error no gps
				case 1: 
					// Code 1 shows the no-location message and releases the lock, so the user
					// stays on the last question and can save again.
					mFrmMdcApp.showDialog(getString(R.string.msgFrmQuestionEndQNoOkGps), getString(R.string.ok));
					AppStatus.release("FrmMdcAppController.storeCollection.lastLocationHandler(1)");
					break;					
				// No GPS recovered but it's possible to continue
				case 2: 							
					storeCollectionHelper(null);
					break;	
				// GPS recovered
				case 3: 										
					storeCollectionHelper((LocationData) msg.obj);
					break;
				}
			}
		};

		// Start recovery last GPS (if required) and continue with calling storeCollectionHelper and the close of the Data Collection
		final QuestionnaireExt curentQuestionnaireExt = mAppDataCollection.getCurrentQuestionnaire().getQuestionnaireExt();
		// Any of the four flags starts the location step; a questionnaire without an extension or
		// without these flags stores at once with a null location.
		if (curentQuestionnaireExt != null && (
				curentQuestionnaireExt.isGPSLocationRequired() || 
				curentQuestionnaireExt.isGPSLocationOptional() ||
				curentQuestionnaireExt.isCoarseLocationRequired() || 
				curentQuestionnaireExt.isCoarseLocationOptional())) {

			// Request Permission
			// Request Fine Location because I need of this to get current location only
			String permission = Manifest.permission.ACCESS_FINE_LOCATION;

			// The fine permission is requested even when only coarse location is configured.
			mFrmMdcApp.getPermission(permission, new FrmModelRequestPermissionCallback() {

				@Override
				public void onPermissionDenied(int requestCode) {
					// Denied: a required flag (GPS or coarse) sends 1 and stops the store; with
					// only optional flags it sends 2 and stores without location.
					if (!curentQuestionnaireExt.isGPSLocationRequired() && !curentQuestionnaireExt.isCoarseLocationRequired()) {
						if (curentQuestionnaireExt.isGPSLocationOptional() || curentQuestionnaireExt.isCoarseLocationOptional()) {
							lastLocationHandler.sendEmptyMessage(2);
						}
					} else {
						lastLocationHandler.sendEmptyMessage(1);
					}
				}

				@Override
				public void onPermissionGranted(int requestCode) {

					final AppLocation appLocation = AppLocation.getInstance();

					// If location is not enables on device location setting
					if (!appLocation.isDeviceLocationEnabled("")) {

						// Vero se nessuna delle due localizzazioni e' opzionale (non utilizzato)
						boolean canSkipTheDeviceLocationSetting = !curentQuestionnaireExt.isCoarseLocationOptional()
								&& !curentQuestionnaireExt.isGPSLocationOptional();

						// Show dialog
						appLocation.showMessageDeviceLocationSettings(mFrmMdcApp, new MessageDialog.CompleteDialogCallback() {

							@Override
							public void onPositiveButton(String inputValue) {
								// Open device location setting
								hideWaitingDialog();
								AppStatus.release("FrmMdcAppController.storeCollection.showMessageDeviceLocationSettings.onPositiveButton");
							}

							@Override
							public void onNegativeButton() {
								// Declining continues without a location only when a location is
								// optional; otherwise the store stops and the lock is released.
								if (curentQuestionnaireExt.isGPSLocationOptional() || curentQuestionnaireExt.isCoarseLocationOptional()) {
									lastLocationHandler.sendEmptyMessage(2);
								} else {
									hideWaitingDialog();
									AppStatus.release("FrmMdcAppController.storeCollection.showMessageDeviceLocationSettings.onNegativeButton");
								}
							}

							@Override
							public void onNeutralButton() {}

						});
					} else {

						// Start loading location
						ProgressDialog.showWaitingDialogGetLocation(mFrmMdcApp);

						// Set timeout from questionnaire params
						final int waitSec = curentQuestionnaireExt.getLocationTimeoutSec();

						// Set type: 1 fine, 2 coarse
						int locationType = 2;
						// Fine (1) wins when any GPS flag is set, e.g. GPS optional plus coarse
						// required gives 1; only coarse flags keep 2.
						if (curentQuestionnaireExt.isGPSLocationRequired() || curentQuestionnaireExt.isGPSLocationOptional()) {
							locationType = 1;
						}

						// The fix is posted to lastLocationHandler as code 3 rather than stored
						// here, so storing runs inside that handler's handleMessage.
						appLocation.getCurrentLocation(mFrmMdcApp, locationType, waitSec, new AppLocation.LastLocationCallBack() {
							@Override
							public void onLocationAvailable(LocationData location) {
								Message message = lastLocationHandler.obtainMessage();
								message.what = 3;
								message.obj = location;
								lastLocationHandler.sendMessage(message);
							}

							@Override
							public void onLocationNotAvailable(boolean timeout) {
								// Required wins over optional: GPS optional plus coarse required
								// sends 1 and stops the store.
								if (curentQuestionnaireExt.isGPSLocationRequired() || curentQuestionnaireExt.isCoarseLocationRequired()) {
									lastLocationHandler.sendEmptyMessage(1);
								} else if (curentQuestionnaireExt.isGPSLocationOptional() || curentQuestionnaireExt.isCoarseLocationOptional()) {
									lastLocationHandler.sendEmptyMessage(2);
								}
							}
						});
					}
				}
			});

		} else {
			// No location configured: store directly with a null location.
			storeCollectionHelper(null);
		}
	}

	/**
	 * Helper for storing the datacollection in database after the script exitApp
	 * @param locationData last location or null
	 */
	private void storeCollectionHelper(final LocationData locationData) {
		// Runs the script's exitApp first; the store below happens only if the script accepts,
		// since exitApp calls onFinish only for a result of 1 or more.
		final AppDataCollection mAppDataCollection = getCurrentDataCollection();
        
		// On Exit App
        exitApp(mAppDataCollection.getCurrentQuestionnaire().getIdq(), new FinishCallback() {
			
			@Override
			public void onFinish(boolean success) {
			
				boolean isSummarySet = false;
				
				// Check if the summary must be displayed
				QuestionnaireExt questionnaireExt = mAppDataCollection.getCurrentQuestionnaire().getQuestionnaireExt();
				// A summary is printed only when the extension exists and asks for it after
				// saving.
				if (questionnaireExt != null && mAppDataCollection.getCurrentQuestionnaire().getQuestionnaireExt().isPrintSummaryAfterSaveDataColection()) {
					isSummarySet = true;
				}

				// Set lastQuestionnaire
				AppConfig.getInstance().setValue("lastquestionnaire", mAppDataCollection.getCurrentQuestionnaire().getIdq());

				// Store collection anche se richiesto per stampare il summary
				// (in quel caso la persistenza viene pulita alla chiusura del summary)
				mAppDataCollection.storeDataCollection(DateTimeUtil.getCurrentTimeStamp(), locationData, !isSummarySet);
				// The script side is told of the store right after the collection itself is
				// stored.
				AppDataCollectionScript.getInstance().storeDataCollection();

				// Store -> Summary
				if (isSummarySet){

					// Print the Summary of the data collection sended
					PrintDataCollectionSummaryDialog dlgSummary = new PrintDataCollectionSummaryDialog(mFrmMdcApp);
					dlgSummary.setPrintDataCollectionSummaryDialogListener(new PrintDataCollectionSummaryDialogCallback() {

						@Override
						public void onOkClick() {
							mAppDataCollection.clearPersistence();
							closeCollection(true);
						}
					});
					dlgSummary.show();
				}

				// Store -> No Summary
				else {

					// Store -> AppConfig setting
					boolean showMessage = true;
					try {					
						// Defaults to true, and an exception while reading the key keeps that
						// default.
						showMessage = AppConfig.getInstance().getBooleanValue("guicustomshowcollectionsavedmessage");

					} catch(Exception ex) {}

					if(showMessage) {

						// With the message shown, closeCollection runs only when the user presses
						// OK.
						mFrmMdcApp.showDialog(getString(R.string.msgFrmQuestionEndOk), getString(R.string.ok),
								new MessageDialog.CompleteDialogCallback() {

							@Override
							public void onPositiveButton(String inputValue) {
								closeCollection(true);
							}

							@Override
							public void onNegativeButton()  {}

							@Override
							public void onNeutralButton() {}
						});

					} else {

						closeCollection(true);
					}

				}
		    }
		});
	}

	/**
	 * Next di forza sulla domanda indicata
	 * @param singleFormIdd
	 * @param whichButton
	 */
	void exitFromShowSingleFormAsDialog(final int singleFormIdd, int whichButton) {
		// Reads the AppDataCollection singleton directly instead of going through the activity
		// like the other methods.
		final AppDataCollection adc = AppDataCollection.getInstance();
		Question question = adc.getCurrentQuestion();
		if (question != null) {
			// The script gets the current question idd, the single form idd and the pressed
			// button; on either outcome the single form's answer is then cleared for the current
			// group id.
			AppDataCollectionScript.getInstance().singleFormCallback(question.getIdd(), singleFormIdd, whichButton, new JSReturnCallBack() {

				@Override
				public void onReturn(int jsResult, boolean methodImplemented) {
					Question question = adc.getQuestion(singleFormIdd);
					if (question != null) {
						question.clearAnswerValue(adc.getCurrentIdgr(), true);
					}
					// Above 1 jumps to that idd with validation and the exit script skipped;
					// asyncNextUI posts it and nextUI takes the lock.
					if (jsResult > 1) {
						asyncNextUI(NextForceIsLast.NONE, true, jsResult, true);
					}
				}

				@Override
				public void onError(String jsMessage) {
					Question question = adc.getQuestion(singleFormIdd);
					if (question != null) {
						question.clearAnswerValue(adc.getCurrentIdgr(), true);
					}
				}
			});
		}
	}

	// =========================================================	
	// 		UI Refresh
	// =========================================================

	// Mi serve per invocare il refreshUI dentro un MHandler
	private void asyncRefreshUI(final boolean movenext){
		// Posts refresh and dismisses the waiting dialog in the same message, right after refresh
		// returns.
		new MHandler() {
			public void handleMessage(Message msg) {
				refresh(movenext);
				ProgressDialog.dismissWaitingDialog();
			}
		}.sendEmptyMessage(0);
	}

	/**
	 * Shows the current question: re-enables gestures, handles the first question, computes the
	 * back flag, then runs the script's enterQuestion and, unless it redirects, enteredQuestion;
	 * it releases the lock at the end of a normal entry, so callers are expected to hold it.
	 */
	private void refresh(final boolean movenext) {

		final AppDataCollection mAppDataCollection = getCurrentDataCollection();

		// Get the current questionnaire question
		final Question question = mAppDataCollection.getCurrentQuestion();
		final boolean isFirst = mAppDataCollection.isFirstQuestion();
		final boolean justStarted = mAppDataCollection.isJustStart();

		// Riabilita le gesture di next e back
		mFrmMdcApp.enableNextAndPrevGesture();

		try {

			// Alla prima domanda nascondo il panel
			if (isFirst) {
				hideJSPanel(false);
				// Marks the app as entered so onResume starts notifying the script from now on.
				mAppEntered = true;
			}

			mFrmMdcApp.setToolBarMenuItem(question);

			// Pulitura valore forzato reference value
			question.setForcedReferenceValue("");

			Logger.d("FrmMdcAppController.refresh currentIdd: " + question.getIdd() + " lastRefreshIdd: " + mLastRefreshedIdd);

			// set last refresh
			boolean isSameIddOfLastRefresh = question.getIdd()==mLastRefreshedIdd;
			mLastRefreshedIdd = question.getIdd();

			Logger.d("FrmMdcAppController.refresh currentIdd: " + question.getIdd() + " lastRefreshIdd: " + mLastRefreshedIdd);

			// Si arriva da un back solo se non appena avviata, senza next e su una domanda diversa dall'ultima aggiornata
			boolean fromBack = (!justStarted && !movenext && (!isSameIddOfLastRefresh)) ? true : false;

			Logger.d("FrmMdcAppController.refresh fromBack: "+fromBack+" isSameIddOfLastRefresh: "+isSameIddOfLastRefresh);

			// script execute enterQuestion
			final boolean fromback = fromBack;
			AppDataCollectionScript.getInstance().enterQuestion(question.getIdd(), fromBack, new JSReturnCallBack() {

				@Override
				public void onError(String jsMessage) {
					AppStatus.release("FrmMdcAppController.refresh.enterQuestion.onFailure");
					showJSErrorDialog(jsMessage);
				}

				@Override
				public void onReturn(int jsResult, boolean methodImplemented) {

					// Refresh text of the question and set the question to the panel question
					mFrmMdcApp.setFormText(Html.fromHtml(question.getDesc()), TextView.BufferType.SPANNABLE);

					// The third argument is true only when this is not the first question and the
					// idd changed since the last refresh.
					mFrmMdcApp.setQuestion(question, movenext, (!isFirst && !isSameIddOfLastRefresh));

					// >>>>>> SUMMARY <<<<<<<
					mFrmMdcApp.setSummary();

					// simulate a next
					if(jsResult > 1) {
						// Above 1 redirects to that idd with validation and the exit script
						// skipped; next is called directly, not nextUI, so the busy lock is not
						// taken again.
						next(NextForceIsLast.NONE, true, jsResult, true);

						// Normal Next
					} else {
						// script execute enteredQuestion
						AppDataCollectionScript.getInstance().enteredQuestion(question.getIdd(), fromback, new JSReturnCallBack() {

							@Override
							public void onError(String jsMessage) {
								showJSErrorDialog(jsMessage);
								AppStatus.release("FrmMdcAppController.refresh.enteredQuestion.onFailure");
							}

							@Override
							public void onReturn(int jsResult, boolean methodImplemented) {

								// simulo il restart
								if(jsResult > 1) {
									next(NextForceIsLast.NONE, true, jsResult, true);

									// not simulate a restart
								} else {
									// Normal end of showing a question: the navigation lock is
									// released here.
									AppStatus.release("FrmMdcAppController.refresh.enteredQuestion.onReturn("+jsResult+")");
								}
							}
						});
					}
				}
			});
		}
		catch (Exception ex) {

			// An exception thrown before or while starting the script call is logged and the
			// method returns.
			Logger.e(ex);
		}
	}

	/**
	 * Maps the collection's next-action code: MSG_INFO gives NEXT plus an info dialog whose OK
	 * runs asyncRefreshUI(true); MSG_BLOCK and ANSWER_ALREADY_EXIST give STOP with a message;
	 * END_QUESTIONNAIRE_NO_OK gives STOP and aborts; END_QUESTIONNAIRE_OK gives LAST and starts
	 * the store; any other code gives NEXT.
	 */
	private NextAction getNextAction(AppDataCollection.NextAction.NextActionCode nextActionCode) {

		NextAction nextAction = NextAction.STOP;

		final AppDataCollection mAppDataCollection = getCurrentDataCollection();
		switch (nextActionCode) {
		case MSG_INFO:
			nextAction = NextAction.NEXT;
			mFrmMdcApp.showDialog(mAppDataCollection.getMessageBoxText(), getString(R.string.ok),
					new MessageDialog.DialogCallback() {
				@Override
				public void onPositiveButton(String inputValue) {
					asyncRefreshUI(true);
				}

			});
			break;

		case MSG_BLOCK:
			mFrmMdcApp.showDialog(mAppDataCollection.getMessageBoxText(), getString(R.string.ok));
			break;

		case END_QUESTIONNAIRE_NO_OK:
			// The "guicustomshowcollectionsavedmessage" key also controls this abort notice;
			// either way the abort skips its own confirm dialog.
			boolean showMessage = AppConfig.getInstance().getBooleanValue("guicustomshowcollectionsavedmessage");

			if(showMessage) {
				mFrmMdcApp.showDialog(getString(R.string.msgFrmQuestionEndQNoOk), getString(R.string.ok), new MessageDialog.DialogCallback() {
					@Override
					public void onPositiveButton(String inputValue) {				
						abortCollection(true);
					}
				});

			} else {
				abortCollection(true);
			}
			break;

		case END_QUESTIONNAIRE_OK:
			nextAction = NextAction.LAST;

			// Richiesta di Salvare i dati se di configurazione
			int confirmSaveDataCollection = AppConfig.getInstance().getIntValue("requestsaveinterviewconfirm");
			if (confirmSaveDataCollection > 0) {				
				mFrmMdcApp.showDialog(getString(R.string.msqFrmQuestionConfirmDataCollection), getString(R.string.yes), getString(R.string.no),new MessageDialog.CompleteDialogCallback() {
					@Override
					public void onNegativeButton()  {
						AppStatus.release("FrmMdcAppController.getNextAction.confirmDialog.onNegativeButton");
					}

					@Override
					public void onNeutralButton() {}

					@Override
					public void onPositiveButton(String inputValue) {				
						asyncStoreCollection();
					}
				});
			}
			// Direttamente il salvataggio dell'App se non richiesta la conferma
			else {
				// Without confirmation the store starts at once, without the waiting dialog shown
				// by asyncStoreCollection.
				storeCollection();
			}
			break;

		case ANSWER_ALREADY_EXIST:
			mFrmMdcApp.showDialog(getString(R.string.msqFrmQuestionAnswerAlreadyExist), getString(R.string.ok));
			break;

		default:
			nextAction = NextAction.NEXT;
			break;
		}

		return nextAction;
	}

	/**
	 * Copies the panel's value into the current question: answer with the current timestamp,
	 * extended answers, the lookup reference value in use, and summary rows when storeSummary is
	 * true, otherwise null; without a panel nothing is written.
	 */
	void storeCurrentQuestionAnswerValue(boolean storeSummary) {

		// Get the current dataCollection
		final AppDataCollection mAppDataCollection = getCurrentDataCollection();
		final PanelQuestion panelQuestion = mFrmMdcApp.getCurrentPanelQuestion();

		// Se e una form non ho niente da validare
		if (panelQuestion != null) {

			// Check domanda corrente match domanda questionario
			Question currentQuestionOfQuestionnaire = mAppDataCollection.getCurrentQuestion();
			// The idd check keeps a panel still showing another question from writing its value
			// into the current one.
			if (currentQuestionOfQuestionnaire != null && panelQuestion.getQuestion().getIdd() == currentQuestionOfQuestionnaire.getIdd()) {			
				// Set Answer Value
				String v = panelQuestion.getCurrentAnswerValue();
				ArrayList<AnswerExt> vExt = panelQuestion.getCurrentAnswerExtValue(v);
				currentQuestionOfQuestionnaire.setAnswer(new Answer(currentQuestionOfQuestionnaire.getIdq(), 0, currentQuestionOfQuestionnaire.getIdd(), v, String.valueOf(DateTimeUtil.getCurrentTimeStamp())));
				currentQuestionOfQuestionnaire.setListOfAnswersExt(vExt);
				// Salvo il reference value con cui e' stata salvata la domanda
				currentQuestionOfQuestionnaire.setLastRefereceValueUsed(mAppDataCollection.getReferenceValueOfLookup(currentQuestionOfQuestionnaire));
				// Set Summary Value
				if(storeSummary) {
					ArrayList<AppDataCollectionSummary.SummaryRow> summary = panelQuestion.getCurrentAnswerSummaryValue();
					currentQuestionOfQuestionnaire.setSummaryRow(summary);
				} else {
					currentQuestionOfQuestionnaire.setSummaryRow(null);
				}
			}
		}
	}
	
	// =========================================================
	// 		Go to next question
	// =========================================================
	void asyncNextUI() {

		// A forceNextIdd of -1 means no forced target; next treats any negative value that way
		// when deciding between storing and refreshing.
		asyncNextUI(NextForceIsLast.NONE, false, -1, false);
	}

	void asyncNextUI(boolean forceSkipExitEntenrQuestion) {

		asyncNextUI(NextForceIsLast.NONE, false, -1, forceSkipExitEntenrQuestion);
	}
	
	void asyncNextUI(NextForceIsLast forceIsLast, final boolean skipValidation, boolean forceSkipExitEntenrQuestion) {

		asyncNextUI(forceIsLast, skipValidation, -1, forceSkipExitEntenrQuestion);
	}

	/**
	 * Every asyncNextUI overload ends here, posting nextUI with a 100 ms delay.
	 */
	void asyncNextUI(final NextForceIsLast forceIsLast, final boolean skipValidation, final int forceNextIdd, final boolean forceSkipExitEntenrQuestion) {

		new MHandler() {
			@Override
			public void handleMessage(Message msg) {
				nextUI(forceIsLast, skipValidation, forceNextIdd, forceSkipExitEntenrQuestion);
			}
		}.sendEmptyMessageDelayed(0, 100);		
	}

	/**
	 * If another navigation holds the lock the request is dropped; otherwise next runs with the
	 * lock held.
	 */
	void nextUI(NextForceIsLast forceIsLast, final boolean skipValidation, int forceNextIdd, boolean forceSkipExitEntenrQuestion) {

		// Non fare nulla se siamo occupati
		if (!AppStatus.ifFreeSetBusy("FrmMdcAppController.nextUI"))
			return;

		next(forceIsLast, skipValidation, forceNextIdd, forceSkipExitEntenrQuestion);
	}

	void asyncNext(boolean forceSkipExitEntenrQuestion){

		asyncNext(NextForceIsLast.NONE, false, -1, forceSkipExitEntenrQuestion);
	}

	/**
	 * Like asyncNextUI but posts next directly, so no busy lock is taken.
	 */
	void asyncNext(final NextForceIsLast forceIsLast,final boolean skipValidation, final int forceNextIdd, final boolean forceSkipExitEntenrQuestion) {

		new MHandler() {
			@Override
			public void handleMessage(Message msg) {
				next(forceIsLast, skipValidation, forceNextIdd, forceSkipExitEntenrQuestion);
			}
		}.sendEmptyMessageDelayed(0, 100);		
	}

	/**
	 * Leaves the current question forward: panel beforeNext, validation unless skipped, answer
	 * store, panel onExit, then either moves without the exit script or runs exitQuestion and acts
	 * on its result; at the last step a NEXT result leads to storing instead of refreshing.
	 */
	void next(final NextForceIsLast forceIsLast, final boolean skipValidation, final int forceNextIdd, final boolean forceSkipExitEntenrQuestion) { 

		final AppDataCollection mAppDataCollection = getCurrentDataCollection();
		final PanelQuestion panelQuestion = mFrmMdcApp.getCurrentPanelQuestion();

		Question currentQuestion = mAppDataCollection.getCurrentQuestion();

		if(panelQuestion != null){
			panelQuestion.beforeNext();
		}

		// ON VALIDATE
		if (!skipValidation && panelQuestion != null && !panelQuestion.validate()) {

			// A failed validation releases the lock and leaves the user on the question.
			AppStatus.release("FrmMdcAppController.nextUI.fieldValidate(ERROR)");
			return;
		}

		// Flag per capire se siamo all'ultimo step
		final boolean lastStep = forceIsLast == NextForceIsLast.FROM_ACTION ? true : mAppDataCollection.isLastQuestion();			
		
		// Process answer (ONLY IF NOT FORM)
		storeCurrentQuestionAnswerValue(true);

		// ON EXIT
		if(panelQuestion != null) {
			// The skip flag is passed to the panel so its exit handling knows the script exit is
			// bypassed.
			panelQuestion.onExit(true, forceSkipExitEntenrQuestion);
		}

		// exitQuestion senza js
		if (forceSkipExitEntenrQuestion) {

			// Set NextAction
			AppDataCollection.NextAction nextAction = mAppDataCollection.nextQuestion(forceNextIdd);
			NextAction nextActionValidation = getNextAction(nextAction.getNextActionCode());

			// Check l'ultima domanda
			if (lastStep) {

				// Next Action
				if (nextActionValidation == NextAction.NEXT) {

					// Force Is Last NONE -> Confirm save
					if (forceIsLast == NextForceIsLast.NONE) {

						int confirmSaveDataCollection = AppConfig.getInstance().getIntValue("requestsaveinterviewconfirm");
						// Value above 0 means the user must confirm the save; No releases the
						// lock.
						if (confirmSaveDataCollection > 0) {				

							mFrmMdcApp.showDialog(getString(R.string.msqFrmQuestionConfirmDataCollection),
									getString(R.string.yes), getString(R.string.no), new MessageDialog.CompleteDialogCallback() {

								@Override
								public void onPositiveButton(String inputValue) {
									asyncStoreCollection();
								}

								@Override
								public void onNegativeButton()  {
									AppStatus.release("FrmMdcAppController.nextUI.confirmDialog.onNegativeButton(LAST,NEXT_ACTION_NEXT)");
								}

								@Override
								public void onNeutralButton() {}
							});

						} else if (forceNextIdd < 0){
							storeCollection();
						} else {
							// leggi il nuovo oggetto NextAction dell adc e aggiorna il current prima di chiamare refresh()
							refresh(true);
						}						
					}

					// Force Is Last FROM_ACTION -> Store Collection while no confirm
					else if (forceIsLast == NextForceIsLast.FROM_ACTION){

						// FROM_ACTION never asks for confirmation: negative target stores,
						// otherwise the forced question is shown.
						if (forceNextIdd < 0){
							storeCollection();
						} else {
							// leggi il nuovo oggetto NextAction dell adc e aggiorna il current prima di chiamare refresh()
							refresh(true);
						}
					}
				}

				// Non next Action
				else if (nextActionValidation == NextAction.STOP){
					// nix
					AppStatus.release("FrmMdcAppController.nextUI(LAST,NEXT_ACTION_STOP)");
				}
			} 

			// Check second domanda
			else { 

				// Next Action
				if (nextActionValidation == NextAction.NEXT){
					// leggi il nuovo oggetto NextAction dell adc e aggiorna il current prima di chiamare refresh()
					refresh(true);
				}

				// Non Next action
				else if (nextActionValidation == NextAction.STOP){
					// nix
					AppStatus.release("FrmMdcAppController.nextUI(NEXT_ACTION_STOP)");
				}
			}
		} else {

			// ON EXIT QUESTION
			final boolean isLast = lastStep;
			// The script's exitQuestion is told this is a forward move (false); its result decides
			// everything below.
			AppDataCollectionScript.getInstance().exitQuestion(currentQuestion.getIdd(), false, new JSReturnCallBack() {

				@Override
				public void onError(String jsMessage) {
					AppStatus.release("FrmMdcAppController.nextUI.exitQuestion.onFailure");
					showJSErrorDialog(jsMessage);
				}

				@Override
				public void onReturn(int jsResult, boolean methodImplemented) {

					// Local copy, because a script-chosen target must cancel the last-step
					// handling without changing the captured value.
					boolean lastStepOnExit = isLast;
					// l'utente HA IL PERMESSO di andare alla prossima domanda
					if (jsResult >= 1){

						// Process answer (ONLY IF NOT FORM)
						storeCurrentQuestionAnswerValue(true);

						// forza la next su una domanda arbitraria
						int idd = forceNextIdd;
						
						// lo script ha indicato la domanda su cui andare
						if (jsResult > 1){
							// non siamo piu' all'ultimo step
							lastStepOnExit = false;
						}
						else{
							// With exactly 1 the forced target is used instead: forceNextIdd -1
							// gives nextQuestion(-1), forceNextIdd 42 gives nextQuestion(42).
							jsResult = idd;						
						}

						// leggi il nuovo oggetto NextAction dell adc e aggiorna il current prima di chiamare refresh()
						AppDataCollection.NextAction nextAction = mAppDataCollection.nextQuestion(jsResult);
						NextAction nextActionValidation = getNextAction(nextAction.getNextActionCode());

						// siamo all'ultima domanda?
						if (lastStepOnExit){

							// Same last-step rules as the path without the script: confirm when
							// configured, store when no target was forced, otherwise refresh.
							if (nextActionValidation == NextAction.NEXT){

								// Force Is Last NONE -> Confirm Save Collection
								if (forceIsLast == NextForceIsLast.NONE) {

									// vedo se richiesta o meno la conferma per il salvataggio della data collection
									int confirmSaveDataCollection = AppConfig.getInstance().getIntValue("requestsaveinterviewconfirm");
									if (confirmSaveDataCollection > 0) {
										mFrmMdcApp.showDialog(getString(R.string.msqFrmQuestionConfirmDataCollection), getString(R.string.yes), getString(R.string.no),
												new MessageDialog.CompleteDialogCallback() {
											@Override
											public void onPositiveButton(String inputValue) {
												asyncStoreCollection();
											}

											@Override
											public void onNegativeButton()  {
												AppStatus.release("FrmMdcAppController.nextUI.exitQuestion.onReturn.confirmDialog.onNegativeButton");
											}

											@Override
											public void onNeutralButton() {}
										});

									} else if (forceNextIdd < 0){
										storeCollection();
									} else {
										// leggi il nuovo oggetto NextAction dell adc e aggiorna il current prima di chiamare refresh()
										refresh(true);
									}
								}

								// Force Is Last FROM_ACTION -> Store Collection
								else if (forceIsLast == NextForceIsLast.FROM_ACTION) {

									if (forceNextIdd < 0){
										storeCollection();
									} else {
										// leggi il nuovo oggetto NextAction dell adc e aggiorna il current prima di chiamare refresh()
										refresh(true);
									}
								}
							}

							// Next Action False
							else if (nextActionValidation == NextAction.STOP){
								// non fare nulla.
								AppStatus.release("FrmMdcAppController.nextUI.exitQuestion.onReturn(LAST,NEXT_ACTION_STOP)");
							}
						} 

						// non siamo sull'ultima domanda
						else { 

							// leggi il nuovo oggetto NextAction dell adc e aggiorna il current prima di chiamare refresh()
							if (nextActionValidation == NextAction.NEXT){
								refresh(true);
							}
							else if (nextActionValidation == NextAction.STOP){
								// non fare nulla.
								AppStatus.release("FrmMdcAppController.nextUI.exitQuestion.onReturn(NEXT_ACTION_STOP)"); 
							}
						}
					}

					// l'utente non ha il permesso di andare alla prossima domanda
					else{
						// non fare nulla                   
						AppStatus.release("FrmMdcAppController.nextUI.exitQuestion.onReturn(" + jsResult+")");                    
					}
				}
			});
		}
	}

	// =========================================================
	// Gestione dello "#require" definito nella configurazione dei questionari e di jscontext
	// delle domande e delle answer
	// =========================================================
	private IncludedLibFile[] getAppIncludeLibFiles() {

		// Starts as an empty array and stays so when the questionnaire has no extension or when
		// reading or parsing throws.
		IncludedLibFile[] libFiles = new IncludedLibFile[0];
		String libs = "";
		QuestionnaireExt questExt;
		Gson jsonParser;
		try {

			questExt = getCurrentDataCollection().getCurrentQuestionnaire().getQuestionnaireExt();
			if (questExt != null) {

				jsonParser = new Gson();
				libs = questExt.getAppJSLibs();
				// The questionnaire's library list is JSON parsed by Gson into an IncludedLibFile
				// array.
				libFiles = jsonParser.fromJson(libs, IncludedLibFile[].class);
			}

			Logger.d("PanelHTML libFiles: " + libs);
		}
		catch (Exception ex){
			Logger.e(ex);
		}

		return libFiles;
	}

	// =========================================================
	// 	Init del Javascript
	// =========================================================
	void initScript(final boolean enterApp) {

		// Aggiungo un callback per l'inizializazione di tutti gli script
		final AppDataCollectionScript adcj = AppDataCollectionScript.getInstance();

		// Lancia lo script. Dentro il callback si chiama la onAppEnter
		AppDataCollectionScriptCallback callback = new AppDataCollectionScriptCallback() {
			
			@Override
			public void onReady() {
				
				if(enterApp){
					// Call -> scriptProxy.enterApp
					adcj.enterApp(new JSReturnCallBack() {

						@Override
						public void onReturn(int jsResult, boolean methodImplemented) {

							if (jsResult >= 1){
								// Shows the current question without moving forward, through the
								// posted refresh.
								asyncRefreshUI(false);
							}
							else{
								// Refused by the script: the collection is aborted without asking
								// the user.
								abortCollection(true);
							}
						}

						@Override
						public void onError(String jsMessage) {
							AppStatus.release("FrmMdcAppController.initScript.onFailure");
							showJSErrorDialog(jsMessage);
						}
					});

				} else {
					// Without enterApp the script's entry hook is not called and the current
					// question is simply shown.
					asyncRefreshUI(false);
				}
			}
		};

		// Event listener context App
		MdcAppJSMEventListenerImpl adcJSeListener = new MdcAppJSMEventListenerImpl(mFrmMdcApp, MdcAppJSMEventListenerImpl.JSContext.JS_CONTEXT_APP);

		// IncludedLibFile
		IncludedLibFile[] libFiles = getAppIncludeLibFiles();

		// Call InitScript
		adcj.initScript(mFrmMdcApp, libFiles, callback, adcJSeListener);
	}

	// =========================================================
	// 	Event Handling: BARCODE DATA callback
	// =========================================================

	void onKdcBarcodeData(final String barcode) {

		final AppDataCollection mAppDataCollection = getCurrentDataCollection();
		final PanelQuestion panelQuestion = mFrmMdcApp.getCurrentPanelQuestion();
		Question question = mAppDataCollection.getCurrentQuestion();
		AppDataCollectionScript.getInstance().barcodeData(question.getIdd(), "KDC", barcode, new JSReturnCallBack() {

			@Override
			public void onError(String jsMessage) {
				showJSErrorDialog(jsMessage);
			}

			@Override
			public void onReturn(int jsResult, boolean methodImplemented) {
				if(jsResult > 0 && panelQuestion != null){
					panelQuestion.onBarcodeData(barcode);
				}
			}
		});
	}
	
	/**
	 * Same flow as onKdcBarcodeData with the source "INTEGRATED_IP".
	 */
	void onIntegratedBarcodeData(final String barcode) {

		final AppDataCollection mAppDataCollection = getCurrentDataCollection();
		final PanelQuestion panelQuestion = mFrmMdcApp.getCurrentPanelQuestion();
		Question question = mAppDataCollection.getCurrentQuestion();
		
		AppDataCollectionScript.getInstance().barcodeData(question.getIdd(), "INTEGRATED_IP", barcode, new JSReturnCallBack() {

			@Override
			public void onError(String jsMessage) {
				showJSErrorDialog(jsMessage);
			}

			@Override
			public void onReturn(int jsResult, boolean methodImplemented) {
				if(jsResult > 0 && panelQuestion != null){
					panelQuestion.onBarcodeData(barcode);
				}
			}
		});
	}

	/**
	 * Only informs the script that the camera closed; the result is ignored and errors are shown.
	 */
	void onCameraClosed() {

		final AppDataCollection mAppDataCollection = getCurrentDataCollection();
		Question question = mAppDataCollection.getCurrentQuestion();
		AppDataCollectionScript.getInstance().cameraClosed(question.getIdd(), new JSReturnCallBack() {

			@Override
			public void onError(String jsMessage) {
				showJSErrorDialog(jsMessage);
			}

			@Override
			public void onReturn(int jsResult, boolean methodImplemented) {
			}
		});
	}

	void onCameraBarcodeData(final BarcodeType barcodeType,
			final String barcode, 
			final int requestCode, 
			final int resultCode, 
			final Intent data, 
			final FinishCallback callBack)
	{
		// CAMERA and CAMERA_BULK_FINISH send "CAMERA", CAMERA_BULK_SINGLE sends "CAMERA_BULK",
		// CAMERA_CLOSE sends "CAMERA_CLOSE", and any other value sends an empty source.
		String barcodeSource = "CAMERA";
		switch (barcodeType)  {
		case CAMERA:
		case CAMERA_BULK_FINISH: 
			break;
		case CAMERA_BULK_SINGLE: 
			barcodeSource = "CAMERA_BULK";
			break;
		case CAMERA_CLOSE: 
			barcodeSource = "CAMERA_CLOSE";
			break;
		default:
			barcodeSource = "";
			break;
		}

		final AppDataCollection      mAppDataCollection = getCurrentDataCollection();	
		final PanelQuestion panelQuestion = mFrmMdcApp.getCurrentPanelQuestion();
		final Question question = mAppDataCollection.getCurrentQuestion();
		AppDataCollectionScript.getInstance().barcodeData(question.getIdd(), barcodeSource, barcode, new JSReturnCallBack() {

			@Override
			public void onError(String jsMessage) {
				if(callBack != null){
					callBack.onFinish(false);
				}
				showJSErrorDialog(jsMessage);
			}

			@Override
			public void onReturn(int jsResult, boolean methodImplemented) {
				// For a single code of a bulk scan only the script is told; no field is set and no
				// advance happens.
				if(jsResult > 0 && barcodeType != BarcodeType.CAMERA_BULK_SINGLE){
					boolean skipAdvanceBecauseOnLookupRecordClick = mFrmMdcApp.setBarcodeValue(barcode);
					boolean validFormResult = (panelQuestion == null) ? false : panelQuestion.setDataFromActivityResult(requestCode, resultCode, data);
					// Advances when the activity result is OK and either the panel accepted the
					// data on an auto-next question, or setBarcodeValue returned true; e.g. panel
					// accepts, auto-next off, setBarcodeValue false gives no advance.
					if (resultCode == Activity.RESULT_OK && ((validFormResult == true && question.isAutoNext()) || skipAdvanceBecauseOnLookupRecordClick == true)) {
						asyncNextUI();
					}
				}
				// The caller's callback gets true on any script return, even a refusal; false is
				// passed only on a script error, before the error dialog.
				if(callBack != null){
					callBack.onFinish(true);
				}
			}
		});
	}

	/**
	 * Forwards a payment result to the script for the current question and relays both outcomes to
	 * the caller's callback when one is given; errors are also shown.
	 */
	void onPaymentCallback(String scriptCallback, String paymentGateway, int responseCode, String jsonObject, final JSReturnCallBack mCallback) {

		final AppDataCollection mAppDataCollection = getCurrentDataCollection();
		Question question = mAppDataCollection.getCurrentQuestion();

		AppDataCollectionScript.getInstance().paymentCallback(question.getIdd(), scriptCallback, paymentGateway, responseCode, jsonObject, new JSReturnCallBack() {

			@Override
			public void onReturn(int jsResult, boolean methodImplemented) {

				if(mCallback != null) {
					mCallback.onReturn(jsResult, methodImplemented);
				}
			}

			@Override
			public void onError(String jsMessage) {
				showJSErrorDialog(jsMessage);
				if(mCallback != null) {
					mCallback.onError(jsMessage);
				}
			}
		});
	}

	/**
	 * Sends the NFC JSON to the script; when it returns above 0 and requestCode is positive, the
	 * records are joined for the field and the panel gets the activity result, with auto-advance
	 * as for barcodes.
	 */
	void onNfcData(final String nfcdataJson, final int requestCode, final int resultCode, final Intent data) {

		final AppDataCollection mAppDataCollection = getCurrentDataCollection();
		final PanelQuestion panelQuestion = mFrmMdcApp.getCurrentPanelQuestion();
		final Question question = mAppDataCollection.getCurrentQuestion();
		AppDataCollectionScript.getInstance().nfcData(question.getIdd(), nfcdataJson, new JSReturnCallBack() {

			@Override
			public void onError(String jsMessage) {
				showJSErrorDialog(jsMessage);
			}

			@Override
			public void onReturn(int jsResult, boolean methodImplemented) {

				if(jsResult > 0 && requestCode > 0) {

					NfcData nfcData = null;

					// Parse json
					try{
						Gson gson = new Gson();
						// A parse failure is logged and leaves nfcData null, which skips setting
						// the NFC value but still passes the activity result to the panel.
						nfcData = gson.fromJson(nfcdataJson, NfcData.class);
					} catch (Exception ex){	Logger.e(ex); }
					
					StringBuilder decodedCode = new StringBuilder();
					
					if(nfcData != null) {
						try {
							// Decode multi record and create one unique string
							for (NfcDataRecord nfcDataRecord: nfcData.getDatalist()) {
								String data = StringUtils.trim(nfcDataRecord.getData());
								if (!data.isEmpty()) {
									// Non-empty records are joined with single spaces, e.g.
									// records "ab", "" and "cd" give "ab cd".
									decodedCode.append(decodedCode.length() != 0 ? " " : "").append(data);
								}
							}
						} catch(Exception ex) {}
						
						mFrmMdcApp.setNfcValue(decodedCode.toString());
					}

					boolean validFormResult =(panelQuestion == null) ? false : panelQuestion.setDataFromActivityResult(requestCode, resultCode, data);
					// Single-form questions never auto-advance on NFC data.
					if (resultCode == Activity.RESULT_OK && validFormResult == true && question.isAutoNext() == true && !question.isASingleForm())
						asyncNextUI();
				}
			}
		});
	}

	/**
	 * A lookup record click goes to the script: 1 opens the record's detail, above 1 jumps to that
	 * idd with validation and the exit script skipped, and other results do nothing; the callback
	 * gets true on any return and false on error.
	 */
	void onLookupRecordClick(final TabGenDef tgDef, final TabGen tg, int requestCode, int resultCode, int buttonIndex, final FinishCallback callBack) {

		final AppDataCollection mAppDataCollection = getCurrentDataCollection();
		Question question = mAppDataCollection.getCurrentQuestion();
		AppDataCollectionScript.getInstance().recordClick(question.getIdd(), tg, requestCode, resultCode, buttonIndex, new JSReturnCallBack() {

			@Override
			public void onReturn(int jsResult, boolean methodImplemented) {

				if (jsResult == 1) {
					showDetail(tgDef, tg);

					// Simulate a next
				} else if (jsResult > 1){

					// nextUI drops the jump if another navigation holds the lock.
					nextUI(NextForceIsLast.NONE, true, jsResult, true);					
				}
				if(callBack != null){
					callBack.onFinish(true);
				}
			}

			@Override
			public void onError(String jsMessage) {
				showJSErrorDialog(jsMessage);
				if(callBack != null){
					callBack.onFinish(false);
				}
			}
		});
	}

	// =========================================================
	// 	Event Handling: Beacons BTS
	// =========================================================

	void onBeaconDiscovered(final ArrayList<MdcBeacon> beaconsList) {

		// Evita problemi di sincronizzazione
		if(AppStatus.isBusy("FrmMdcAppController.onBeaconDiscovered")){
			return;
		}

		if(AppDataCollectionScript.getInstance().isScriptInitialized()){

			final Runnable runnable = new Runnable() {

				public void run() {

					AppDataCollectionScript.getInstance().beaconsOnChangeApp(beaconsList, new JSReturnCallBack() {

						@Override
						public void onReturn(int jsResult, boolean methodImplemented) {

							// simulate a next
							if(jsResult > 1){
								nextUI(NextForceIsLast.NONE, true, jsResult, true);
							}
						}

						@Override
						public void onError(String jsMessage) {
							showJSErrorDialog(jsMessage);
						}
					});
				}
			};

			// The script call is run on the main thread; a result above 1 jumps to that idd
			// through nextUI.
			MUiThread.runOnMainThread(runnable);
		}
	}

	// =========================================================
	// 	Event Handling: BTN CUST
	// =========================================================
	void actionScript(Question q, final QuestionAction questionAction) {

		// Process answer (ONLY IF NOT FORM)
		storeCurrentQuestionAnswerValue(false);

		AppDataCollectionScript.getInstance().actionQuestion(q.getIdd(), questionAction.getIda(), new JSReturnCallBack() {

			@Override
			public void onError(String jsMessage) {
				showJSErrorDialog(jsMessage);
			}

			@Override
			public void onReturn(int jsResult, boolean methodImplemented) {
				// Simulate a next
				if(jsResult > 1){
					boolean skipValidation = questionAction.isSkipValidation();
					boolean skipExitScript = questionAction.isSkipExitScript();
					asyncNextUI(FrmMdcAppController.NextForceIsLast.NONE, skipValidation, jsResult, skipExitScript);
				}
			}
		});
	}

	// =========================================================
	// 	Event Handling: MOVE TO QUESTION
	// =========================================================
	void moveToQuestion(int nextIdd, final boolean skipValidation) {

		AppDataCollection dataCollection = getCurrentDataCollection();
		Question question = dataCollection.getCurrentQuestion();
		Question nextQuestion = dataCollection.getRawQuestion(nextIdd);

		if(question != null && nextQuestion != null && question.getIdd() != nextQuestion.getIdd()) {

			// The exit script runs (false), and when it returns exactly 1, next moves to nextIdd;
			// a higher script result overrides it.
			nextUI(FrmMdcAppController.NextForceIsLast.NONE, skipValidation, nextIdd, false);
		}
	}

	// ==================================================================================================
	// 	CLOSE Data Collection
    // ==================================================================================================

	private void exitApp(int idqTarget, final FinishCallback finishCallback) {
		
		// Asks the script whether the app may be left for the given questionnaire id.
		AppDataCollectionScript.getInstance().exitApp(idqTarget, new JSReturnCallBack() {
			
			@Override
			public void onReturn(int jsResult, boolean methodImplemented) {

				// Only a result of 1 or more calls finishCallback. On refusal or error, the
				// callback is never called, the waiting dialog is hidden and the lock is released
				// here.
				if (jsResult >= 1){
					finishCallback.onFinish(true);
				}
				else{
					hideWaitingDialog();
					// The failing result is put into the release label.
					AppStatus.release("FrmMdcAppController.exitApp result="+jsResult);
				}
			}

			@Override
			public void onError(String jsMessage) {
				hideWaitingDialog();
				showJSErrorDialog(jsMessage);
				AppStatus.release("FrmMdcAppController.onFailure");
			}
		});		
	}

	// ==================================================================================================
	// 	Timer Javascript
	// ==================================================================================================
	void onJSTimer(final FinishCallback finishCallback) {
		
		Question currentQuestion = getCurrentDataCollection().getCurrentQuestion();
		if(currentQuestion != null) {
			AppDataCollectionScript.getInstance().timerCallback(currentQuestion.getIdd(), new JSReturnCallBack() {
				
				@Override
				public void onReturn(int jsResult, boolean methodImplemented) {
					if(finishCallback != null){
						// Any script return counts as success for the caller, whatever the result
						// value.
						finishCallback.onFinish(true);
					}					
				}
				
				@Override
				public void onError(String jsMessage) {
					if(finishCallback != null){
						finishCallback.onFinish(false);
					}
					showJSErrorDialog(jsMessage);
				}
			});
		}
	}

	// ==================================================================================================
	// 	Script Panel Callback
	// ==================================================================================================
	void scriptPanelCallback(String params) {

		Question currentQuestion = getCurrentDataCollection().getCurrentQuestion();
		if(currentQuestion != null) {
			AppDataCollectionScript.getInstance().scriptPanelCallback(currentQuestion.getIdd(), params, new JSReturnCallBack() {

				@Override
				public void onReturn(int jsResult, boolean methodImplemented) {
				}

				@Override
				public void onError(String jsMessage) {
					showJSErrorDialog(jsMessage);
				}
			});
		}
	}

	// ==================================================================================================
	// 	Close Data Collection
    // ==================================================================================================
	
	void abortCollection(boolean skipConfirmDialog) {
		
		final AppDataCollection mAppDataCollection = getCurrentDataCollection();
		int idqTarget = mAppDataCollection.getCurrentQuestionnaire().getIdq();
		AppConfig appConfig = AppConfig.getInstance();

		if (!skipConfirmDialog){

			// (A) custom abort message text from the "guicustomabortappmessage" config key
			// (B) otherwise show the dialog configured with the default message
			// (C) try to get the parameter to discover if the questionnaire asked to avoid the message
			boolean showDialog = false;
			try {
				// Any exception, such as a missing extension, leaves showDialog false, so the
				// abort then runs without asking.
				showDialog =  mAppDataCollection.getCurrentQuestionnaire().getQuestionnaireExt().isRemoveExitMessage() == false;
			} catch (Exception ex) {}

			if (showDialog) {

				// The configured text is a format pattern given the questionnaire description,
				// e.g. "Leave %s?" with "Survey" gives "Leave Survey?"; an empty result falls back
				// to the default resource message.
				String msg = String.format(appConfig.getStringValue("guicustomabortappmessage"), mAppDataCollection.getCurrentQuestionnaire().getNormalizedDesc()); // (A)
				msg = msg.isEmpty() ? String.format(getString(R.string.msgAbortDataCollection), mAppDataCollection.getCurrentQuestionnaire().getNormalizedDesc()) : msg;// (B) otherwise show the default msg

				mFrmMdcApp.showDialog(msg, getString(R.string.yes), getString(R.string.no), new MessageDialog.DialogCallback() {
					@Override
					public void onPositiveButton(String string) {
						// Only the positive button is handled, so declining leaves the collection
						// open.
						exitApp(idqTarget, new FinishCallback() {

							@Override
							public void onFinish(boolean success) {
								if(success){
									mAppDataCollection.abortDataCollection();
									closeCollection(false);
								}
							}
						});
					}
				});

			} else {

				exitApp(idqTarget, new FinishCallback() {

					@Override
					public void onFinish(boolean success) {
						if(success){
							mAppDataCollection.abortDataCollection();
							closeCollection(false);
						}
					}
				});
			}

		} else {

			exitApp(idqTarget, new FinishCallback() {

				@Override
				public void onFinish(boolean success) {
					if(success){
						mAppDataCollection.abortDataCollection();
						closeCollection(false);
					}
				}
			});
		}
	}
	
	/**
	 * Picks the sync mode and leaves the screen: the "synctype" config value is overridden by the
	 * questionnaire's sync type, where 1 gives 1, 2 gives 1 with silent sync, 3 gives 2 and any
	 * other value keeps the config value.
	 */
	final void closeCollection(boolean isStored) {

		// Cleaning before return to data collection
		int syncType = AppConfig.getInstance().getIntValue("synctype");
		boolean synconResumeSilent = false;
		boolean synconResume = true;
		try{	
			QuestionnaireExt qext = getCurrentDataCollection().getCurrentQuestionnaire().getQuestionnaireExt();
			int syncTypeOverride = qext.getSyncType();
			switch (syncTypeOverride) {
			case 1:
				syncType = 1;
				break;
			case 2:
				syncType = 1;
				synconResumeSilent = true;
				break;
			case 3:
				syncType = 2;
				break;
			default:
				break;
			}
		}catch(Exception ex){
			// A missing extension or other exception is logged and the config sync type stays in
			// effect.
			Logger.e(TAG, "closeCollection", ex);
			;}

		// Set syncOnResume
		synconResume = syncType == 1;

		// With AppBar set forced sync as true just when the collection was stored correctly
		if (mAppBarEnable) {
			if(isStored && syncType == 1) {
				synconResume = true;
			}
			// With the app bar the fragment closes the collection and this branch does not finish
			// the activity or release the lock.
			getDataCollectionChoiceFragment().closeCollection(synconResume, synconResumeSilent);

		// With the normal navigation set forced sync as true just when the activity must be closed
		} else {
			// Only a stored collection with syncType 1 writes the sync-on-resume flags, so aborts
			// and drafts leave them unchanged.
			if(isStored) {

				// Set the params
				if(syncType == 1) {
					AppConfig.getInstance().setValue("synconresume", synconResume);
					AppConfig.getInstance().setValue("synconresumebackground", synconResumeSilent);
				}
			}
			mFrmMdcApp.finish();

			// Released after finish() is requested, ending the lock held by the store or abort
			// flow.
			AppStatus.release("FrmMdcAppController.closeCollection");
		}
	}
	
	/**
	 * Saves the panel's current answer into the current question without the idd match check used
	 * by storeCurrentQuestionAnswerValue and with no summary row, stores the collection as a draft
	 * with the given message, then closes it as not stored; a panel must be present.
	 */
	void saveCollectionAsDraft(final String draftMessage) {
		
		final AppDataCollection mAppDataCollection = getCurrentDataCollection();

		final PanelQuestion panelQuestion = mFrmMdcApp.getCurrentPanelQuestion();
		Question currentQuestionOfQuestionnaire = mAppDataCollection.getCurrentQuestion();
		String v = panelQuestion.getCurrentAnswerValue();
		ArrayList<AnswerExt> vExt = panelQuestion.getCurrentAnswerExtValue(v);
		currentQuestionOfQuestionnaire.setAnswer(new Answer(currentQuestionOfQuestionnaire.getIdq(), 0, currentQuestionOfQuestionnaire.getIdd(), v, String.valueOf(DateTimeUtil.getCurrentTimeStamp())));
		currentQuestionOfQuestionnaire.setListOfAnswersExt(vExt);
		currentQuestionOfQuestionnaire.setLastRefereceValueUsed(mAppDataCollection.getReferenceValueOfLookup(currentQuestionOfQuestionnaire));
		currentQuestionOfQuestionnaire.setSummaryRow(null);
		
		// The draft is stored before closeCollection, which may finish the activity.
		mAppDataCollection.storeDraftDataCollection(draftMessage);
        
        // Cleaning before return to data collection
        closeCollection(false);
	}
}
