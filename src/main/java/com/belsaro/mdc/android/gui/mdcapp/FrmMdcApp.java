/*
 * Runs a data collection one question at a time. onCreate either attaches FrgDataCollectionChoice,
 * which in app-bar mode picks and starts an app, or calls init directly; init hands control to
 * FrmMdcAppController and its script. The controller then calls back into setQuestion, which
 * releases the previous panel through clearApp, builds the panel for the question's macro type in
 * createPanel, and fills the fixed and scrolling containers. Toolbar actions are loaded per
 * question from the database, and the script can hide, rename or recolour them through
 * mActionOverrides until the next question. Input from barcode readers, the camera, NFC, activity
 * results, the script timer, live data and EventBus events is routed to the controller. The panel
 * that receives input is mCurrentPanelQuestion, or the dialog's panel while a single form dialog
 * is open.
 */
package com.belsaro.mdc.android.gui.mdcapp;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.gui.toolbar.ColorizedToolbar;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.barcode.BarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.barcode.intentbarcode.IntentBarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.barcode.intentbarcode.IntentBarcodeParams;
import com.belsaro.mdc.android.advancedfeatures.barcode.ipbarcode.IpBarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.barcode.kdcbarcode.KdcBarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.barcode.kdcbarcode.KdcBarcodeManagerListener;
import com.belsaro.mdc.android.advancedfeatures.barcode.mlkit.MLKitBarcodeOverlay;
import com.belsaro.mdc.android.advancedfeatures.nfc.NfcCallback;
import com.belsaro.mdc.android.advancedfeatures.nfc.NfcData;
import com.belsaro.mdc.android.advancedfeatures.nfc.NfcManager;
import com.belsaro.mdc.android.advancedfeatures.payment.setefipos.v2.MdcSetefiMPos;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppStatus;
import com.belsaro.mdc.android.app.AppSyncLiveData;
import com.belsaro.mdc.android.gui.FrmBarcode;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.MessageDialog;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.fragment.FrgDataCollectionChoice;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelEnableBluetoothCallback;
import com.belsaro.mdc.android.gui.panel.PanelQuestion;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerAcq;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerCalendar;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerClosed;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerDraw;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerFileUpload;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerGrid;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerHtml;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerLookupAcq;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerLookupClosedSearch;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerLookupGrid;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerLookupHtml;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerLookupPayment;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerPayment;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerPhoto;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerSignature;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerSummary;
import com.belsaro.mdc.android.gui.panel.PanelQuestionAnswerText;
import com.belsaro.mdc.android.gui.panel.support.PanelQuestionComponent;
import com.belsaro.mdc.android.gui.util.UiUtils;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AExtQuestionnaire;
import com.belsaro.mdc.android.model.eventbus.BeaconDiscoveredEvent;
import com.belsaro.mdc.android.model.eventbus.CloseAppEvent;
import com.belsaro.mdc.android.model.eventbus.ScriptEvent;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.QuestionAction;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;
import com.belsaro.mdc.android.model.TabGenSegment;
import com.belsaro.mdc.android.os.MHandler;
import com.belsaro.mdc.android.os.MUiThread;
import com.belsaro.mdc.android.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.script.event.JSMEventID;
import com.belsaro.mdc.android.script.model.JSBarcodeOverlay;
import com.belsaro.mdc.android.script.util.JSUtils;
import com.belsaro.mdc.android.sync.SyncClient;
import com.belsaro.mdc.android.util.callback.FinishCallback;
import com.belsaro.mdc.android.util.callback.SuccessErrorCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The main form: with the app bar enabled ("guicustomenableappbar") it hosts FrgDataCollectionChoice,
 * which loads the apps (questionnaires) of the app bar and the drawer and opens one; in both modes it
 * shows the running questionnaire. The question flow is FrmMdcAppController's, the script events come
 * through MdcAppJSMEventListenerImpl and a question shown as a dialog is a DlgMdcApp: this form holds
 * them, shows the question panels and exposes what they and the panels call.
 */
public class FrmMdcApp extends FrmModel {

	private static final String TAG = "FRM_MDCAPP";

	/**
	 * onActivityResultEvent checks incoming request codes against these values. The barcode code
	 * returns early there, because the result callback passed to showForm in
	 * showBarcodeCaptureForm handles it.
	 */
	private static final int REQUEST_CODE_BARCODE = 15271;
	/**
	 * Menu ids for the two fixed toolbar entries. onOptionsItemSelected checks them before it
	 * looks at the question actions, whose ida values are used directly as menu ids.
	 */
	private static final int MENU_SAVE_AS_DRAFT = -1;
	private static final int MENU_LOOKUP_SORT = -2;
	private static final int REQUEST_CODE_NFC = 15272;
	private static final int REQUEST_CODE_STRIPE = 12950;
	/**
	 * Extra under which FrmBarcode returns its list of read codes; only the last element of that
	 * list is used.
	 */
	private static final String KEY_RETURN_BARCODES = "keyreturnbarcodes";
	/**
	 * Tag used to find the fragment again after the activity is recreated, so that a second
	 * fragment is never added on top of the first.
	 */
	private static final String FRAGMENT_TAG = "FrgDataCollectionChoice";

	/**
	 * Created in onCreate and called by nearly every method. The question flow lives in the
	 * controller, not in this form.
	 */
	private FrmMdcAppController mController = null;
	/**
	 * Non-null only in app-bar mode. Many methods check it and fall back to plain behaviour when
	 * it is null.
	 */
	private FrgDataCollectionChoice mFrgDataCollectionChoice = null;
	/**
	 * Read once from config in onCreate. It decides fragment hosting, pull-to-refresh, the
	 * back-key route and the title source.
	 */
	private boolean mAppBarEnable = false;
	private LayoutInflater mInflater = null;

	// Question views
	private LinearLayout mFixedContainer = null;
	/**
	 * Receives the panel's scrolling content plus an optional bottom spacer. Content that must not
	 * scroll goes to mFixedContainer instead.
	 */
	private LinearLayout mScrollContainer = null;
	private ScrollView mScrollView = null;
	private LinearLayout mHeaderContainer = null;
	private TextView mTxtFormText = null;
	private ImageButton mBtnPrev = null;
	private ImageButton mBtnNext = null;
	/**
	 * Web view that the script sizes with showJSPanel and fills with loadJSPanel; hideJSPanel
	 * hides it again.
	 */
	private WebView mJSPanel = null;
	private SwipeRefreshLayout mSwipeRefresh = null;
	private NavigationView mNavigationView = null;

	// Question state
	private PanelQuestion mCurrentPanelQuestion = null;
	/**
	 * Set while a question is shown as a dialog. While set, it takes precedence over
	 * mCurrentPanelQuestion in getCurrentPanelQuestion.
	 */
	private PanelQuestion mCurrentSingleFormPanelQuestion = null;
	/**
	 * The dialog that shows that question; resetCurrentSingleFormPanelQuestion clears it together
	 * with the panel.
	 */
	private DlgMdcApp mCurrentSingleFormDialog = null;
	/**
	 * Script switch for swipe navigation only; the Prev and Next buttons do not read it.
	 */
	private boolean mNextAndPrevGestureEnabled = true;
	/**
	 * When true, setQuestion scrolls back to the previous position if the same question is drawn
	 * again.
	 */
	private boolean mAutoRestoreScrollPosition = false;
	private String mSignatureBackgroundText = "";
	/**
	 * Idd of the question the header was last set for. setQuestion keeps the header only while the
	 * drawn question has this idd.
	 */
	private int mHeaderIdd = 0;

	// Toolbar actions of the current question (ida -> action) and the script's overrides
	private final List<QuestionAction> mQuestionActions = new ArrayList<>();
	/**
	 * Keyed by ida. An entry replaces the hidden state, title and colour of the matching action
	 * until the next setToolBarMenuItem or restoreQuestionAction call.
	 */
	private final HashMap<Integer, ActionOverride> mActionOverrides = new HashMap<>();

	// Barcode, NFC, timer
	private EditText mBarcodeTarget = null;
	/**
	 * 0 means no length limit in setBarcodeValue.
	 */
	private int mBarcodeMaxChars = 0;
	/**
	 * Field that setNfcValue writes into. It stays set after stopNfcReader, so a later read can
	 * still fill it.
	 */
	private EditText mNfcTarget = null;
	/**
	 * Created lazily by startNfcReader and dropped by stopNfcReader. Null means no reader exists,
	 * so onResume and onPause skip NFC.
	 */
	private NfcManager mNfcManager = null;
	/**
	 * The handler's identity and mJSTimerRunning together end the timer: stopJSTimer clears both,
	 * and any tick still queued then finds itself stale.
	 */
	private MHandler mJSTimerHandler = null;
	private int mJSTimerMillis = 0;
	private boolean mJSTimerRunning = false;

	/**
	 * Immutable script override for one toolbar action. A blank title or colour leaves the
	 * database value in effect.
	 */
	private static class ActionOverride {
		final boolean hide;
		final String title;
		final String color;
		ActionOverride(boolean hide, String title, String color) {
			this.hide = hide;
			this.title = title;
			this.color = color;
		}
	}

	// ===========================================================
	// Life cycle
	// ===========================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read before any view setup because the pull-to-refresh, fragment and drawer choices
		// below all branch on it.
		mAppBarEnable = AppConfig.getInstance().getBooleanValue("guicustomenableappbar");
		mController = new FrmMdcAppController(this);
		mInflater = getLayoutInflater();

		setContentView(R.layout.frm_mdc_app);

		mFixedContainer = findViewById(R.id.fixedLLQuestionContainer);
		mScrollContainer = findViewById(R.id.scrollLLQuestionContainer);
		mScrollView = findViewById(R.id.svQuestionContainer);
		mHeaderContainer = findViewById(R.id.llHeaderQuestionContainer);
		mTxtFormText = findViewById(R.id.txtFormText);
		mBtnPrev = findViewById(R.id.btnPrev);
		mBtnNext = findViewById(R.id.btnNext);
		mJSPanel = findViewById(R.id.wvJSPanel);
		mSwipeRefresh = findViewById(R.id.swipeRefresh);
		mNavigationView = findViewById(R.id.nav_view);

		// The buttons go straight to the controller's UI calls. Swipes, by contrast, also check
		// the script's and the panel's gesture flags.
		mBtnPrev.setOnClickListener(v -> mController.asyncBackUI());
		mBtnNext.setOnClickListener(v -> mController.asyncNextUI());

		// The drawer always closes first. App entries belong to the fragment, so without the
		// fragment no item is consumed.
		mNavigationView.setNavigationItemSelectedListener(item -> {
			closeDrawerMenu();
			return mFrgDataCollectionChoice != null && mFrgDataCollectionChoice.navigationItemSelected(item);
		});

		// Pull to refresh syncs, from the app list only
		mSwipeRefresh.setEnabled(mAppBarEnable);
		// If there is no fragment, or it declines to start a sync, the spinner is stopped here at
		// once; otherwise it would keep spinning.
		mSwipeRefresh.setOnRefreshListener(() -> {
			if (mFrgDataCollectionChoice == null ||
					!mFrgDataCollectionChoice.startSyncUI("FrmMdcApp.onRefresh", SyncClient.SyncType.SYNC_DATA, null)) {
				hideSwipeRefresh();
			}
		});

		if (mAppBarEnable) {
			// The fragment checks activation or login and opens the first app
			showDrawerIndicator();
			// After recreation the fragment manager still holds the fragment under FRAGMENT_TAG.
			// Reusing it avoids a duplicate app bar.
			mFrgDataCollectionChoice = (FrgDataCollectionChoice) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
			if (mFrgDataCollectionChoice == null) {
				mFrgDataCollectionChoice = new FrgDataCollectionChoice();
				// Config chooses the bar's container: the bottom one only for POSITION_BOTTOM, the
				// top one for any other value.
				int containerId = (AppConfig.getInstance().getIntValue("guicustomappbarposition") == FrgDataCollectionChoice.POSITION_BOTTOM)
						? R.id.llAppBarBottom : R.id.llAppBarTop;
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.add(containerId, mFrgDataCollectionChoice, FRAGMENT_TAG);
				ft.commit();
			}
			checkToShowAdminAccessForm();
		} else {
			// Opened by FrmDataCollectionChoice on a collection it has already started
			hideDrawerIndicator(true);
			init(true);
		}
		// The readers open in both modes. Their codes are dropped until a question is current (see
		// onReaderBarcodeData and onKdcData).
		openBarcodeReaders();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mController.onResume();
		if (mNfcManager != null) {
			mNfcManager.resumeRead();
		}
		AppSyncLiveData.getInstance().resume();
		setLoginAndLogoutMenu();
		// EventBus throws if a subscriber registers twice, hence the check. onPause unregisters on
		// every pause.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	/** The beacons in range (BeaconService) reach the questionnaire's beacon hook. */
	@Subscribe
	public void onBeaconDiscoveredEvent(BeaconDiscoveredEvent event) {
		mController.onBeaconDiscovered(event.getBeaconList());
	}

	/** An administrator's restart (MdcAdminNotificationProcessor) closes the app. */
	@Subscribe
	public void onCloseAppEvent(CloseAppEvent event) {
		showToast(R.string.msgCloseAppFromAdmin);
		closeAllActivities();
	}

	@Override
	protected void onPause() {
		// NFC reading and live data pause with the form; onResume resumes both, NFC only while
		// mNfcManager exists.
		if (mNfcManager != null) {
			mNfcManager.pauseRead();
		}
		AppSyncLiveData.getInstance().pause();
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The timer, live data and NFC are stopped so that no callback reaches a destroyed form.
		// The two barcode managers are shared instances and are closed here as well.
		stopJSTimer();
		stopLiveData();
		stopNfcReader();
		IntentBarcodeManager.getInstance(getApplicationContext()).close();
		IpBarcodeManager.getInstance().close();
		super.onDestroy();
	}

	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}

	@Override
	public void onBackPressed() {
		// The order matters: an open drawer takes the back key first, then the panel may handle
		// it, and only then does navigation run.
		if (isDrawerOpen()) {
			closeDrawerMenu();
			return;
		}
		// onKeyBack returning false means the panel handled the key itself, so nothing else
		// happens.
		if (mCurrentPanelQuestion != null && !mCurrentPanelQuestion.onKeyBack()) {
			return;
		}
		AppDataCollection dc = getCurrentDataCollection();
		boolean running = dc != null && dc.getCurrentQuestion() != null;
		// For example, on the third question back returns to the second. On the first question in
		// app-bar mode, the fragment asks whether to abort and close. Without the app bar, a
		// running collection is aborted, and with nothing running the form finishes.
		if (running && !dc.isFirstQuestion()) {
			mController.asyncBackUI();
		} else if (mAppBarEnable && mFrgDataCollectionChoice != null) {
			mFrgDataCollectionChoice.confirmAbortCollectionAndClose(true);
		} else if (running) {
			mController.abortCollection(false);
		} else {
			finish();
		}
	}

	@Override
	protected void onToolbarHomeClick() {
		// The toolbar's home arrow behaves exactly like the back key.
		onBackPressed();
	}

	@Override
	protected void onSwipeRightToLeft() {
		// A right-to-left swipe moves forward only if both the script and the current panel allow
		// gestures.
		if (mNextAndPrevGestureEnabled && !isPanelGestureDisabled()) {
			mController.asyncNextUI();
		}
	}

	@Override
	protected void onSwipeLeftToRight() {
		if (mNextAndPrevGestureEnabled && !isPanelGestureDisabled()) {
			mController.asyncBackUI();
		}
	}

	@Override
	protected void onScreenOrientationChanged(int newScreenOrientation) {
		// Rotation is forwarded only to the form's own panel, never to the panel of a single form
		// dialog.
		if (mCurrentPanelQuestion != null) {
			mCurrentPanelQuestion.onActivityScreenRotation(newScreenOrientation);
		}
	}

	/**
	 * Results of the activities a panel starts itself (speech, payment, ...) go to the panel; the
	 * form's own codes (barcode, photo, file, Bluetooth) are handled by their callbacks.
	 */
	@Override
	protected void onActivityResultEvent(int requestCode, int resultCode, Intent data) {
		// Codes owned by the form's own callbacks, and codes of zero or below, stop here so panels
		// never see them. The two payment codes are not in this list and continue below.
		if (requestCode == ACTIVITY_REQUEST_CODE_ENABLE_BT_ACTIVITY || requestCode == ACTIVITY_REQUEST_CODE_TAKE_PHOTO_ACTIVITY
				|| requestCode == ACTIVITY_REQUEST_CODE_PICK_PHOTO_ACTIVITY || requestCode == ACTIVITY_REQUEST_CODE_PICK_FILE_ACTIVITY
				|| requestCode == REQUEST_CODE_BARCODE || requestCode <= 0) {
			return;
		}
		PanelQuestion panel = getCurrentPanelQuestion();
		if (panel != null && data != null) {
			// The panel reports whether it accepted the data. An accepted result with RESULT_OK on
			// an auto-next question advances the form, except for a question that belongs to a
			// single form.
			boolean valid = panel.setDataFromActivityResult(requestCode, resultCode, data);
			Question q = panel.getQuestion();
			if (valid && resultCode == Activity.RESULT_OK && q.isAutoNext() && !q.isASingleForm()) {
				mController.asyncNextUI();
			}
		}
		// The answers of the POS app ("result", 190 = paid) and of FrmPaymentStripe (JSMPayment's
		// request) go to the question's payment hook with all their extras as JSON
		boolean pos = requestCode == MdcSetefiMPos.SETEFI_REQUEST_CODE;
		// This runs after the panel step, so a payment result reaches both the panel and the
		// script's payment hook.
		if (data != null && data.getExtras() != null && (pos || requestCode == REQUEST_CODE_STRIPE)) {
			JsonObject json = new JsonObject();
			// Every extra becomes a string property; for example, an int extra amount=12 becomes
			// "amount":"12".
			for (String key : data.getExtras().keySet()) {
				json.addProperty(key, String.valueOf(data.getExtras().get(key)));
			}
			// For the POS app, no transaction id is passed and the status is its result extra, or
			// -1 when that extra is missing. For the other source, the id comes from
			// FRM_IN_TRANSACTION_ID and the status is the activity's resultCode.
			mController.onPaymentCallback(pos ? "" : data.getStringExtra("FRM_IN_TRANSACTION_ID"), pos ? "SETEFI" : "STRIPE",
					pos ? data.getIntExtra(MdcSetefiMPos.RESULT_KEY, -1) : resultCode, json.toString(), null);
		}
	}

	// ===========================================================
	// Toolbar: the actions of the current question
	// ===========================================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A questionnaire that allows drafts (|DF|) offers saving the running collection as one
		AExtQuestionnaire questionnaire = getCurrentDataCollection().getCurrentQuestionnaire();
		// The draft entry needs a panel on screen and a questionnaire whose extension enables
		// drafts. After clearApp, no entry is offered.
		if (mCurrentPanelQuestion != null && questionnaire != null && questionnaire.getQuestionnaireExt() != null
				&& questionnaire.getQuestionnaireExt().isSaveAsDraftEnabled()) {
			menu.add(Menu.NONE, MENU_SAVE_AS_DRAFT, Menu.NONE, R.string.lbldrafts)
					.setIcon(AppGuiCustomization.getInstance().getMenuIconSaveAsDraft())
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		// A lookup question with a sort title (|LST:title|) offers putting its rows in order by hand
		if (mCurrentPanelQuestion != null && !mCurrentPanelQuestion.getQuestion().getLookupSortTitle().isEmpty()) {
			menu.add(Menu.NONE, MENU_LOOKUP_SORT, Menu.NONE, mCurrentPanelQuestion.getQuestion().getLookupSortTitle())
					.setIcon(AppGuiCustomization.getInstance().getMenuIconLookupSort())
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		for (QuestionAction action : mQuestionActions) {
			ActionOverride override = mActionOverrides.get(action.getIda());
			// With no panel on screen, no action is shown at all; a hiding override drops only its
			// own action.
			if (mCurrentPanelQuestion == null || override != null && override.hide) {
				continue;
			}
			// A blank override title falls back to the action's stored description.
			CharSequence title = (override != null && !StringUtils.trim(override.title).isEmpty()) ? override.title : action.getDescrizione();
			// The script's colour for the action (RRGGBB, as the other script colours) paints its title
			if (override != null && !StringUtils.trim(override.color).isEmpty()) {
				try {
					SpannableString colored = new SpannableString(title);
					// The colour is normalised by removing any '#' and adding one in front, so
					// 'FF0000' and '#FF0000' both become '#FF0000'. An unparsable value is logged
					// and the title stays plain.
					colored.setSpan(new ForegroundColorSpan(Color.parseColor("#" + override.color.trim().replace("#", ""))), 0, colored.length(), 0);
					title = colored;
				} catch (IllegalArgumentException e) {
					Logger.e(e);
				}
			}
			// The action's ida doubles as the menu item id, which onOptionsItemSelected later
			// matches back to the action.
			MenuItem item = menu.add(Menu.NONE, action.getIda(), Menu.NONE, title);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SAVE_AS_DRAFT) {
			mController.saveCollectionAsDraft("");
			return true;
		}
		if (item.getItemId() == MENU_LOOKUP_SORT && mCurrentPanelQuestion != null) {
			// The sorted rows go to the question's manual-sort hook; a hook returning an idd above 1 jumps there
			final int idd = mCurrentPanelQuestion.getQuestion().getIdd();
			// The panel supplies the reordered rows. idd is captured now because the current
			// question may change before the script hook returns.
			mCurrentPanelQuestion.onSortButtonClick((list, requestNextIdd) ->
					AppDataCollectionScript.getInstance().lookupManualSortCallback(idd, list, new JSReturnCallBack() {
						@Override
						public void onReturn(int jsResult, boolean methodImplemented) {
							// A result of 0 or 1 keeps the form where it is. For example, a hook
							// returning 7 jumps to idd 7, skipping validation and the exit and
							// enter hooks.
							if (jsResult > 1) {
								nextUI(FrmMdcAppController.NextForceIsLast.NONE, true, jsResult, true);
							}
						}

						@Override
						public void onError(String jsMessage) {
							mController.showJSErrorDialog(jsMessage);
						}
					}));
			return true;
		}
		for (QuestionAction action : mQuestionActions) {
			if (action.getIda() == item.getItemId()) {
				// With no current question the item is still consumed, but nothing runs.
				Question question = getCurrentDataCollection().getCurrentQuestion();
				if (question != null) {
					mController.actionScript(question, action);
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Replaces the actions with those stored for this question and drops every script override, so
	 * overrides never carry over to another question. A database error leaves the list empty.
	 */
	void setToolBarMenuItem(Question question) {
		mQuestionActions.clear();
		mActionOverrides.clear();
		try {
			List<QuestionAction> actions = AppDb.getInstance().getDAOFactory().getDAOQuestionsActions()
					.getQuestionsActionsOfQuestion(question.getIdq(), question.getIdd());
			if (actions != null) {
				mQuestionActions.addAll(actions);
			}
		} catch (Exception e) {
			Logger.e(e);
		}
		// Rebuilding the menu runs onCreateOptionsMenu again with the new actions.
		invalidateOptionsMenu();
	}

	/**
	 * A later call for the same ida replaces the earlier override entirely, including any fields
	 * now left blank.
	 */
	void updateQuestionAction(int ida, boolean hide, String title, String color) {
		mActionOverrides.put(ida, new ActionOverride(hide, title, color));
		invalidateOptionsMenu();
	}

	void restoreQuestionAction() {
		mActionOverrides.clear();
		invalidateOptionsMenu();
	}

	/**
	 * In app-bar mode the title stays the customised bar title. Otherwise the running
	 * questionnaire's description replaces it.
	 */
	void refreshTitle() {
		String title = AppGuiCustomization.getInstance().getActionBarTitle();
		try {
			AExtQuestionnaire q = getCurrentDataCollection().getCurrentQuestionnaire();
			if (q != null && !mAppBarEnable) {
				title = q.getNormalizedDesc();
			}
		} catch (Exception e) {
			Logger.e(e);
		}
		setTitle(title);
		// A title set by the script (setCurrentFormTitle) shows on the question shown, as setQuestion shows it
		if (mCurrentPanelQuestion != null) {
			// The question text is parsed from HTML again on every call.
			mTxtFormText.setText(Html.fromHtml(mCurrentPanelQuestion.getQuestion().getDesc()), TextView.BufferType.SPANNABLE);
		}
	}

	// ===========================================================
	// The running data collection
	// ===========================================================

	/**
	 * Starts the script of the current collection; entering the app runs its enterApp hook first.
	 * With no questionnaire to show (none found for the app bar) the empty main screen stays: the
	 * waiting dialog closes and AppStatus is released, so the menu's Sync and Log out work.
	 */
	public void init(boolean enterApp) {
		// The title is set first, so that even the empty screen shows the right one.
		refreshTitle();
		if (getCurrentDataCollection().getCurrentQuestionnaire() == null) {
			ProgressDialog.dismissWaitingDialog();
			AppStatus.release("FrmMdcApp.init no questionnaire");
			return;
		}
		// From here on the controller drives the flow and calls setQuestion for each question.
		mController.initScript(enterApp);
	}

	public AppDataCollection getCurrentDataCollection() {
		return AppDataCollection.getInstance();
	}

	/**
	 * The panel of a question shown as a dialog while it is open, else the form's panel.
	 */
	public PanelQuestion getCurrentPanelQuestion() {
		return (mCurrentSingleFormPanelQuestion != null) ? mCurrentSingleFormPanelQuestion : mCurrentPanelQuestion;
	}

	public FrgDataCollectionChoice getDataCollectionChoiceFragment() {
		return mFrgDataCollectionChoice;
	}

	/**
	 * Set while a question is shown as a dialog. Until the reset, getCurrentPanelQuestion and
	 * every input routed through it go to the dialog's panel.
	 */
	void setCurrentSingleFormPanelQuestion(PanelQuestion panelQuestion) {
		mCurrentSingleFormPanelQuestion = panelQuestion;
	}

	void resetCurrentSingleFormPanelQuestion() {
		mCurrentSingleFormPanelQuestion = null;
		mCurrentSingleFormDialog = null;
	}

	DlgMdcApp getCurrentSingleFormDialog() {
		return mCurrentSingleFormDialog;
	}

	/**
	 * Each call creates a new dialog and replaces the reference to any previous one. Both buttons
	 * report the idd and the button that closed the dialog to the controller; the neutral button
	 * does nothing.
	 */
	void showSingleFormAsDialog(final int idd, String positiveButton, String negativeButton, boolean fullScreen, boolean noButtons) {
		mCurrentSingleFormDialog = new DlgMdcApp(this);
		mCurrentSingleFormDialog.show(idd, positiveButton, negativeButton, fullScreen, noButtons, new MessageDialog.CompleteDialogCallback() {
			@Override
			public void onPositiveButton(String inputValue) {
				mController.exitFromShowSingleFormAsDialog(idd, DlgMdcApp.CLOSE_FORM_DIALOG_BUTTON_CLICK_POSITIVE_BUTTON);
			}

			@Override
			public void onNegativeButton() {
				mController.exitFromShowSingleFormAsDialog(idd, DlgMdcApp.CLOSE_FORM_DIALOG_BUTTON_CLICK_NEGATIVE_BUTTON);
			}

			@Override
			public void onNeutralButton() {
			}
		});
	}

	/**
	 * Does nothing when no dialog is open. The button value tells the dialog how it was closed.
	 */
	void dismissSingleFormDialog(int buttonClicked) {
		if (mCurrentSingleFormDialog != null) {
			mCurrentSingleFormDialog.closeDialog(buttonClicked);
		}
	}

	/**
	 * Thin pass-throughs, so that panels and the script listener reach the controller through the
	 * form.
	 */
	public void asyncNextUI() {
		mController.asyncNextUI();
	}

	void asyncNext(boolean validateAll) {
		mController.asyncNext(validateAll);
	}

	void asyncBack() {
		mController.asyncBack();
	}

	/**
	 * Lets the script force a jump. For example, forceNextIdd 12 with skipValidation true moves
	 * straight to idd 12.
	 */
	void nextUI(FrmMdcAppController.NextForceIsLast forceIsLast, boolean skipValidation, int forceNextIdd, boolean forceSkipExitEnterQuestion) {
		mController.asyncNextUI(forceIsLast, skipValidation, forceNextIdd, forceSkipExitEnterQuestion);
	}

	void abortCollection(boolean skipConfirmDialog) {
		mController.abortCollection(skipConfirmDialog);
	}

	public void storeCurrentQuestionAnswerValue(boolean storeSummary) {
		// Skipped when no question is current, because then there is no answer to store.
		AppDataCollection dc = getCurrentDataCollection();
		if (dc != null && dc.getCurrentQuestion() != null) {
			mController.storeCurrentQuestionAnswerValue(storeSummary);
		}
	}

	public void onLoockupRecordClick(TabGenDef tgDef, TabGen tg, int requestCode, int resultCode, int buttonIndex, FinishCallback callback) {
		mController.onLookupRecordClick(tgDef, tg, requestCode, resultCode, buttonIndex, callback);
	}

	/**
	 * Shows the question: its text, the panel of its macro type in the fixed and scrolling areas,
	 * the navigation buttons.
	 */
	void setQuestion(Question question, boolean moveNext, boolean changed) {
		// The scroll position and the question text are read before clearApp wipes them.
		int scrollY = mScrollView != null ? mScrollView.getScrollY() : 0;
		CharSequence formText = mTxtFormText.getText();
		// A header set for this question (its enter hook runs before) stays; another question's is gone
		int header = (question.getIdd() == mHeaderIdd) ? mHeaderContainer.getVisibility() : View.GONE;
		clearApp();
		// The text is put back after clearApp, so text set before this call survives the redraw.
		mTxtFormText.setText(formText, TextView.BufferType.SPANNABLE);
		// For example, a header set by idd 5's enter hook stays when idd 5 is drawn, and is hidden
		// when idd 6 is drawn.
		mHeaderContainer.setVisibility(header);

		PanelQuestion panel = createPanel(question);
		// addComponents builds the views. An unknown macro type gives no panel, which leaves both
		// areas empty.
		PanelQuestionComponent component = (panel != null) ? panel.addComponents() : null;
		// Stored before the views are attached, so later steps, and refreshTitle at the end, see
		// the new panel.
		mCurrentPanelQuestion = panel;

		if (component != null) {
			LinearLayout fixed = component.getFixedPanelConent();
			if (fixed != null) {
				mFixedContainer.addView(fixed);
				mFixedContainer.setVisibility(View.VISIBLE);
			}
			LinearLayout scroll = component.getScrollPanelConent();
			if (scroll != null) {
				mScrollContainer.addView(scroll);
				if (component.isShowScrollBottomSpacer()) {
					LinearLayout spacer = new LinearLayout(this);
					spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiUtils.dipToPixel(this, 100)));
					mScrollContainer.addView(spacer);
				}
			}
			mTxtFormText.setVisibility(component.isShowQuestionText() ? View.VISIBLE : View.GONE);
		}

		// A background colour of 0 means none was set, so the resource default applies.
		int bg = question.getBackgroundColor() != 0 ? question.getBackgroundColor() : getResources().getColor(R.color.defaultQuestionContentBackground);
		findViewById(R.id.mainLLQuestionContainer).setBackgroundColor(bg);
		AppGuiCustomization.getInstance().applyAccentColor(getRootView());

		// Same question shown again: keep where the user was
		if (mAutoRestoreScrollPosition && !changed && !moveNext && mScrollView != null) {
			// Restores only when the same question is drawn again (not changed, not a forward
			// move). The scroll is posted so that it runs after layout.
			final int y = scrollY;
			mScrollView.post(() -> mScrollView.scrollTo(0, y));
		}

		// INVISIBLE rather than GONE keeps Prev's space in the layout on the first question.
		mBtnPrev.setVisibility(getCurrentDataCollection().isFirstQuestion() ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.llQuestionNavigation).setVisibility(View.VISIBLE);
		// Both buttons are re-enabled with no delay for the new question.
		enableNextAndPrevButtons(0);
		// Runs last because refreshTitle reads the question text from mCurrentPanelQuestion.
		refreshTitle();
	}

	void setFormText(Spanned text, TextView.BufferType bufferType) {
		mTxtFormText.setText(text, bufferType);
	}

	/**
	 * A summary question shows the answers collected so far: its panel is loaded again once the
	 * question is set.
	 */
	void setSummary() {
		if (mCurrentPanelQuestion instanceof PanelQuestionAnswerSummary) {
			mCurrentPanelQuestion.refresh();
		}
	}

	/**
	 * Rebuilds the current question's panel.
	 */
	void refresh() {
		// Redraws with moveNext and changed both false, so with auto-restore on, the scroll
		// position is kept.
		Question question = getCurrentDataCollection().getCurrentQuestion();
		if (question != null) {
			setQuestion(question, false, false);
		}
	}

	/**
	 * Removes the question shown (the apps are reloaded or the user logged out).
	 */
	public void clearApp() {
		// The panel is told it is being removed before its views go. The reference is cleared, so
		// getCurrentPanelQuestion no longer returns it.
		if (mCurrentPanelQuestion != null) {
			mCurrentPanelQuestion.onRemoved();
			mCurrentPanelQuestion = null;
		}
		mFixedContainer.removeAllViews();
		mFixedContainer.setVisibility(View.GONE);
		mScrollContainer.removeAllViews();
		mTxtFormText.setText("");
		mHeaderContainer.setVisibility(View.GONE);
		findViewById(R.id.llQuestionNavigation).setVisibility(View.GONE);
		// The menu is rebuilt. With no panel it shows no question actions and no draft entry.
		invalidateOptionsMenu();
	}

	private PanelQuestion createPanel(Question q) {
		// The macro type picks the panel class, and for some macro types the tipo picks a variant.
		// For example, macro type 10007 with tipo 18 gives a calendar panel, and with any tipo
		// other than 18 or 134 a closed-search lookup. An unknown macro type returns null.
		switch (q.getMacroTipo()) {
			case 10001: return new PanelQuestionAnswerClosed(this, mInflater, q);
			case 10002: return (q.getTipo() == 63) ? new PanelQuestionAnswerPayment(this, mInflater, q) : new PanelQuestionAnswerText(this, mInflater, q);
			case 10003: return new PanelQuestionAnswerGrid(this, mInflater, q);
			case 10004: return (q.getTipo() == 14) ? new PanelQuestionAnswerDraw(this, mInflater, q) : new PanelQuestionAnswerSignature(this, mInflater, q);
			case 10005: return (q.getTipo() == 17) ? new PanelQuestionAnswerFileUpload(this, mInflater, q) : new PanelQuestionAnswerPhoto(this, mInflater, q);
			// The boolean separates the two macro types that share the closed-search panel class;
			// the same applies to the grid pair below.
			case 10006: return new PanelQuestionAnswerLookupClosedSearch(this, mInflater, q, true);
			case 10007:
				if (q.getTipo() == 134) return new PanelQuestionAnswerLookupPayment(this, mInflater, q);
				if (q.getTipo() == 18) return new PanelQuestionAnswerCalendar(this, mInflater, q);
				return new PanelQuestionAnswerLookupClosedSearch(this, mInflater, q, false);
			case 10008: return new PanelQuestionAnswerLookupGrid(this, mInflater, q, true);
			case 10009: return new PanelQuestionAnswerLookupGrid(this, mInflater, q, false);
			case 10010: return new PanelQuestionAnswerLookupAcq(this, mInflater, q);
			case 10012: return new PanelQuestionAnswerSummary(this, mInflater, q, null);
			case 10013: return new PanelQuestionAnswerAcq(this, mInflater, q);
			// Each HTML panel gets its own script event listener, created in form context.
			case 10015: return new PanelQuestionAnswerLookupHtml(this, mInflater, q,
					new MdcAppJSMEventListenerImpl(this, MdcAppJSMEventListenerImpl.JSContext.JS_CONTEXT_FORM));
			case 10016: return new PanelQuestionAnswerHtml(this, mInflater, q,
					new MdcAppJSMEventListenerImpl(this, MdcAppJSMEventListenerImpl.JSContext.JS_CONTEXT_FORM));
			default: return null;
		}
	}

	private boolean isPanelGestureDisabled() {
		return mCurrentPanelQuestion != null && mCurrentPanelQuestion.isGestureDisabled();
	}

	// ===========================================================
	// Navigation buttons and gestures
	// ===========================================================

	public void enableNextAndPrevButtons(int delayMillis) {
		// Posted to the main thread, with an optional delay, so it can be called from any thread.
		// disableNextAndPrevButtons is not posted and must be called on the main thread.
		MUiThread.runOnMainThread(() -> {
			mBtnNext.setEnabled(true);
			mBtnPrev.setEnabled(true);
		}, delayMillis);
	}

	public void disableNextAndPrevButtons() {
		mBtnNext.setEnabled(false);
		mBtnPrev.setEnabled(false);
	}

	public void enableNextAndPrevGesture() {
		mNextAndPrevGestureEnabled = true;
	}

	public void disableNextAndPrevGesture() {
		mNextAndPrevGestureEnabled = false;
	}

	void setAutoRestoreScrollPosition(boolean autoRestore) {
		mAutoRestoreScrollPosition = autoRestore;
	}

	void setKeepScreenOn(boolean keepScreenOn) {
		if (keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	// ===========================================================
	// Script panel and header
	// ===========================================================

	void showJSPanel(int height, boolean isPercentHeight, boolean visible) {
		// For example, height 40 as a percentage on a 2000 px root gives 800 px; as dp, 40 is
		// converted with the screen density.
		int px = isPercentHeight ? (getRootView().getHeight() * height / 100) : UiUtils.dipToPixel(this, height);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mJSPanel.getLayoutParams();
		params.height = px;
		mJSPanel.setLayoutParams(params);
		mJSPanel.setVisibility(View.VISIBLE);
	}

	void hideJSPanel(boolean force) {
		mJSPanel.setVisibility(View.GONE);
		if (force) {
			// Only a forced hide unloads the page; a plain hide keeps it loaded for the next show.
			mJSPanel.loadUrl("about:blank");
		}
	}

	void loadJSPanel(String url) {
		// The client is set again on every load. Returning true sends every link to the script
		// hook instead of navigating, so the page stays.
		mJSPanel.getSettings().setJavaScriptEnabled(true);
		// A link tapped in the panel goes to the question's script panel hook; the page stays
		mJSPanel.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String href) {
				mController.scriptPanelCallback(href);
				return true;
			}
		});
		mJSPanel.loadUrl(url);
	}

	void setQuestionHeaderImageSVG(String svgXml, String backgroundColor) {
		LinearLayout header = mHeaderContainer;
		header.removeAllViews();
		// The idd is recorded even for an empty SVG, so setQuestion keeps the hidden header for
		// this question too.
		mHeaderIdd = getCurrentQuestion() != null ? getCurrentQuestion().getIdd() : 0;
		if (StringUtils.trim(svgXml).isEmpty()) {
			header.setVisibility(View.GONE);
			return;
		}
		WebView svg = new WebView(this);
		svg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// An unparsable or null colour falls back to transparent.
		try {
			svg.setBackgroundColor(Color.parseColor(backgroundColor));
		} catch (Exception e) {
			svg.setBackgroundColor(Color.TRANSPARENT);
		}
		// The SVG markup is loaded as a data document of type image/svg+xml.
		svg.loadData(svgXml, "image/svg+xml", "UTF-8");
		header.addView(svg);
		header.setVisibility(View.VISIBLE);
	}

	public String getSignatureBackgroundText() {
		return mSignatureBackgroundText;
	}

	void setSignatureBackgroundText(String text) {
		// Stored trimmed, so a blank value reads back as empty through the getter.
		mSignatureBackgroundText = StringUtils.trim(text);
	}

	// ===========================================================
	// Colours set by the script
	// ===========================================================

	void setPrimaryColor(String hexColor) {
		// The colour is stored in the shared customisation first; the toolbar and status bar are
		// then redrawn from it.
		AppGuiCustomization.getInstance().setPrimaryColor(hexColor);
		setGuiCustomization();
		updateStatusBarColor();
	}

	void setAccentColor(String hexColor) {
		AppGuiCustomization.getInstance().setAccentColor(hexColor);
		AppGuiCustomization.getInstance().applyAccentColor(getRootView());
	}

	void setToolBarForegroundColor(String hexColor) {
		AppGuiCustomization.getInstance().setToolbarForegroundColor(hexColor);
		if (getToolbar() != null) {
			ColorizedToolbar.colorizeToolbar(getToolbar(), AppGuiCustomization.getInstance().getToolbarForegroundColor(), this);
		}
	}

	void setAppBarBackgroundColor(String hexColor) {
		// App bar colours exist only with the fragment; without it these calls do nothing.
		if (mFrgDataCollectionChoice != null) mFrgDataCollectionChoice.setAppBarBackgroundColor(hexColor);
	}

	void setAppBarSelectedButtonColor(String hexColor) {
		if (mFrgDataCollectionChoice != null) mFrgDataCollectionChoice.setAppBarSelectedButtonColor(hexColor);
	}

	void setAppBarUnselectedButtonColor(String hexColor) {
		if (mFrgDataCollectionChoice != null) mFrgDataCollectionChoice.setAppBarUnselectedButtonColor(hexColor);
	}

	// ===========================================================
	// Drawer (app entries) and app list
	// ===========================================================

	public void setNavigationViewMenuItemsApp(ArrayList<FrgDataCollectionChoice.NavigationViewApp> apps) {
		Menu menu = mNavigationView.getMenu();
		// Removing the group first makes repeated calls replace the app entries instead of adding
		// duplicates. Each entry's id is its idq, which setNavigationViewMenuItemColor later
		// matches.
		menu.removeGroup(R.id.navMenuGroupApp);
		for (FrgDataCollectionChoice.NavigationViewApp app : apps) {
			MenuItem item = menu.add(R.id.navMenuGroupApp, app.getIdq(), app.getOrder(), app.getAppName());
			item.setCheckable(true);
			Bitmap img = app.getAppImg();
			if (img != null) {
				item.setIcon(new BitmapDrawable(getResources(), img));
			}
		}
	}

	/**
	 * Log out shows only if not force-hidden by config, the user is not a guest and a login type is
	 * set; Log in stays hidden (as in FrmDataCollectionChoice).
	 */
	private void setLoginAndLogoutMenu() {
		AppLogin appLogin = AppLogin.getInstance();
		Menu menu = mNavigationView.getMenu();
		menu.findItem(R.id.navMenuUserLogin).setVisible(false);
		// For example, a logged-in user with a login type set sees Log out unless the config flag
		// hides it. A guest never sees it.
		menu.findItem(R.id.navMenuUserLogout).setVisible(!AppConfig.getInstance().getBooleanValue("guicustomforcehidelogoutmenu")
				&& !appLogin.isGuest() && appLogin.getLoginType() != AppLogin.LoginType.NONE);
	}

	public void setNavigationViewMenuItemColor(int idq) {
		Menu menu = mNavigationView.getMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == R.id.navMenuGroupApp) {
				// Checks the entry whose id equals idq and unchecks the other app entries; items
				// outside the app group are left alone.
				item.setChecked(item.getItemId() == idq);
			}
		}
	}

	public void closeFabDrawerKeyboard() {
		if (isDrawerOpen()) {
			closeDrawerMenu();
		}
		closeKeyboard();
	}

	public void hideSwipeRefresh() {
		// Posted to the main thread so that callers on any thread can stop the spinner.
		MUiThread.runOnMainThread(() -> mSwipeRefresh.setRefreshing(false));
	}

	void logout() {
		// With the fragment, the logout is left to it. Without it, the form logs out directly and
		// finishes.
		if (mFrgDataCollectionChoice != null) {
			mFrgDataCollectionChoice.logout();
		} else {
			AppLogin.getInstance().logout();
			finish();
		}
	}

	// ===========================================================
	// Record detail
	// ===========================================================

	/**
	 * Shows the detail segment of a lookup record in a dialog.
	 */
	void showDetail(TabGenDef tgDef, TabGen tg) {
		if (tg == null) {
			return;
		}
		StringBuilder text = new StringBuilder();
		TabGenSegment detail = tg.getTabGenSegment(TabGenSegment.RecType.DETAIL);
		if (detail == null) {
			// A record without a detail segment falls back to its list segment, so there is still
			// something to show.
			detail = tg.getTabGenSegment(TabGenSegment.RecType.LIST);
		}
		// Empty fields are skipped and the rest are joined by newlines; for example, 'A', '', 'B'
		// gives "A\nB". A record with neither segment shows an empty dialog.
		for (int i = 0; detail != null && i < TabGenSegment.MAX_FIELD_COUNT; i++) {
			String val = StringUtils.trim(detail.getVal(i));
			if (!val.isEmpty()) {
				text.append(text.length() > 0 ? "\n" : "").append(val);
			}
		}
		CustomDialogBuilder builder = new CustomDialogBuilder(this);
		builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
		// Without a table definition, the raw table name becomes the title.
		builder.setTitle(tgDef != null ? tgDef.getTabDesc() : tg.getTabName());
		builder.setContent(text.toString());
		builder.setPositiveButton(getString(R.string.ok), null);
		builder.show();
	}

	void showDetail(String tabName, String recKey) {
		try {
			TabGenDef tgDef = AppDb.getInstance().getDAOFactory().getDAOTabGenDef().getRecord(tabName);
			TabGen tg = AppDb.getInstance().getDAOFactory().getDAOTabGen().getRecord(tabName, recKey, TabGenSegment.RecType.DETAIL);
			showDetail(tgDef, tg);
		} catch (Exception e) {
			// A lookup failure is logged and no dialog opens.
			Logger.e(e);
		}
	}

	// ===========================================================
	// Barcode, NFC, address
	// ===========================================================

	/**
	 * The built-in scanner (broadcast or TCP reader, config internalbarcodetype) and the KDC reader
	 * hand their codes to the controller, so to the question's barcode hook and then its panel.
	 */
	private void openBarcodeReaders() {
		// The broadcast reader opens only when config returns its parameters, and the network
		// reader only when it is enabled. The KDC listener is always set.
		IntentBarcodeParams intentParams = BarcodeManager.isIntegratedBarcodeIntentEnabled();
		if (intentParams != null) {
			IntentBarcodeManager.getInstance(getApplicationContext()).setIntentBarcodeManagerListener(this::onReaderBarcodeData);
			IntentBarcodeManager.getInstance(getApplicationContext()).open(intentParams);
		}
		if (BarcodeManager.isIntegratedBarcodeIPEnabled()) {
			IpBarcodeManager.getInstance().setIpBarcodeManagerListener(this::onReaderBarcodeData);
			IpBarcodeManager.getInstance().open();
		}
		KdcBarcodeManager.INSTANCE.setKdcManagerListener(new KdcBarcodeManagerListener() {
			// Connection events are ignored here; only read data matters.
			@Override public void onKdcConnected() {}
			@Override public void onKdcDisconnected() {}
			@Override public void onKdcData(String data) {
				if (getCurrentQuestion() != null) mController.onKdcBarcodeData(data);
			}
		});
	}

	private void onReaderBarcodeData(String data) {
		// Codes that arrive while no question is current are dropped.
		if (getCurrentQuestion() != null) {
			mController.onIntegratedBarcodeData(data);
		}
	}

	private Question getCurrentQuestion() {
		AppDataCollection dc = getCurrentDataCollection();
		return dc != null ? dc.getCurrentQuestion() : null;
	}

	public void showBarcodeCaptureForm(EditText target) {
		// maxChars 0 means no length limit.
		showBarcodeCaptureForm(target, 0);
	}

	public void showBarcodeCaptureForm(EditText target, int maxChars) {
		// The defaults are the back camera, single-code mode, no skip list, vibration on and no
		// overlays.
		showBarcodeCaptureForm(target, maxChars, false, false, null, true, false, null, null);
	}

	// The script's "same code not twice in a row" and "wait before the next code" options
	private boolean mBarcodeSkipSameCode = false;
	/**
	 * Both values stay in effect for later scans until another script event changes them, so the
	 * short overloads use them too.
	 */
	private int mBarcodeWaitForNextCodeMs = 0;

	/**
	 * JSMUi.captureCameraBarcode's event: the listener hands its options on to showBarcodeCaptureForm
	 * but for skipping the same code and the wait before the next one, which are kept from here (the
	 * event is posted just before the call).
	 */
	@Subscribe
	public void onCaptureCameraBarcodeEvent(ScriptEvent event) {
		// Other script events on the bus are ignored. The parameters at positions 5 and 6 must be
		// a Boolean and an Integer for the casts to succeed.
		if (event.getJsmEventID() == JSMEventID.EVENT_ID_JSMUI_CAPTURE_CAMERA_BARCODE && event.getParams() != null) {
			mBarcodeSkipSameCode = (Boolean) event.getParams()[5];
			mBarcodeWaitForNextCodeMs = (Integer) event.getParams()[6];
		}
	}

	/**
	 * Opens FrmBarcode with the script's options (JSMUi.captureCameraBarcode; pCloseDialog has no use
	 * here). In bulk mode each code the form keeps goes to the script as it is read; the codes it
	 * returns ("keyreturnbarcodes") go to the script and to the target field
	 * (FrmMdcAppController.onCameraBarcodeData), the last one when the form was in bulk mode.
	 */
	void showBarcodeCaptureForm(EditText target, int maxChars, boolean frontCamera, boolean bulkMode,
			ArrayList<String> skipCodes, boolean vibrate, boolean closeDialog,
			ArrayList<?> overlays, Object defaultOverlay) {
		// The target and the limit are kept for setBarcodeValue, which fills the field once a code
		// comes back.
		mBarcodeTarget = target;
		mBarcodeMaxChars = maxChars;
		// Nothing opens without camera permission, and a denial shows nothing.
		getPermission(Manifest.permission.CAMERA, new com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelRequestPermissionCallback() {
			@Override
			public void onPermissionGranted(int requestCode) {
				// The script's overlays for the camera library (ML Kit); the default one matches any code
				// the others don't
				ArrayList<MLKitBarcodeOverlay> barcodeOverlays = new ArrayList<>();
				// Each script overlay matches its own barcode. The default overlay is added last
				// with the pattern '.*' and a flag marking it as the fallback.
				for (Object value : overlays != null ? overlays : new ArrayList<>()) {
					JSBarcodeOverlay o = (JSBarcodeOverlay) value;
					barcodeOverlays.add(new MLKitBarcodeOverlay(o.barcode, false, o.text, o.textColor, o.color));
				}
				if (defaultOverlay != null) {
					JSBarcodeOverlay o = (JSBarcodeOverlay) defaultOverlay;
					barcodeOverlays.add(new MLKitBarcodeOverlay(".*", true, o.text, o.textColor, o.color));
				}
				Bundle extra = new Bundle();
				extra.putBoolean("keyfrontcamera", frontCamera);
				extra.putBoolean("keybulkmode", bulkMode);
				extra.putStringArrayList("keyskipcodes", skipCodes);
				extra.putBoolean("keyvibrate", vibrate);
				extra.putBoolean("keyskipsamecode", mBarcodeSkipSameCode);
				extra.putInt("keywaitfornextcode", mBarcodeWaitForNextCodeMs);
				extra.putSerializable("keybarcodeoverlays", barcodeOverlays);
				// In bulk mode each code reaches the controller as soon as it is read. The static
				// listener is cleared in the result callback so that it does not outlive this
				// scan.
				FrmBarcode.setBulkBarcodeListener(bulkMode ? code -> mController.onCameraBarcodeData(
						FrmMdcAppController.BarcodeType.CAMERA_BULK_SINGLE, code, REQUEST_CODE_BARCODE, RESULT_OK, null, null) : null);
				showForm(FrmBarcode.class, REQUEST_CODE_BARCODE, extra, (resultRequestCode, resultCode, data) -> {
					FrmBarcode.setBulkBarcodeListener(null);
					// Only the last returned code is passed on; for example, codes [A, B, C] give
					// C. An empty or missing list is treated as the camera closed without a code.
					ArrayList<String> codes = (data != null && data.getExtras() != null) ? data.getExtras().getStringArrayList(KEY_RETURN_BARCODES) : null;
					if (codes != null && codes.size() > 0) {
						mController.onCameraBarcodeData(bulkMode ? FrmMdcAppController.BarcodeType.CAMERA_BULK_FINISH : FrmMdcAppController.BarcodeType.CAMERA,
								codes.get(codes.size() - 1), resultRequestCode, resultCode, data, null);
					} else {
						mController.onCameraClosed();
					}
				});
			}

			@Override
			public void onPermissionDenied(int requestCode) {
			}
		});
	}

	/**
	 * Writes a code read by the camera into the field that asked for it, cut to its maximum length.
	 * Returns true when the code already moved the form on (never here: the panel decides).
	 */
	boolean setBarcodeValue(String barcode) {
		if (mBarcodeTarget != null) {
			String value = StringUtils.trim(barcode);
			// The code is trimmed and then cut; for example, '  12345678 ' with a limit of 5
			// becomes '12345'.
			if (mBarcodeMaxChars > 0 && value.length() > mBarcodeMaxChars) {
				value = value.substring(0, mBarcodeMaxChars);
			}
			mBarcodeTarget.setText(value);
		}
		return false;
	}

	public void showNfcCapture(EditText target) {
		// The target is set before the reader starts, so the first read already finds it.
		mNfcTarget = target;
		startNfcReader();
	}

	void setNfcValue(String value) {
		if (mNfcTarget != null) {
			mNfcTarget.setText(value);
		}
	}

	public void startNfcReader() {
		// A device without NFC has no adapter to read with: the script is told instead
		if (NfcAdapter.getDefaultAdapter(this) == null) {
			JSUtils.catchJsError(this, "NFC is not available on this device");
			return;
		}
		// The manager is reused across calls. Its callback turns each read into JSON and posts it
		// to the controller on the main thread.
		if (mNfcManager == null) {
			mNfcManager = new NfcManager(this, new NfcCallback() {
				@Override
				public void onNfcData(NfcData nfcData) {
					String json = new Gson().toJson(nfcData);
					MUiThread.runOnMainThread(() -> mController.onNfcData(json, REQUEST_CODE_NFC, Activity.RESULT_OK, null));
				}
			});
		}
		// startRead runs on every call, including when the manager already existed.
		mNfcManager.startRead();
	}

	public void stopNfcReader() {
		if (mNfcManager != null) {
			// Dropping the manager makes onResume and onPause skip NFC until the next start.
			mNfcManager.stopRead();
			mNfcManager = null;
		}
	}

	/**
	 * Fills the field with the address of the device's last known position.
	 */
	public void showMapsAddressChoice(final EditText target) {
		getPermission(Manifest.permission.ACCESS_FINE_LOCATION, new com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelRequestPermissionCallback() {
			@Override
			public void onPermissionGranted(int requestCode) {
				try {
					android.location.LocationManager lm = (android.location.LocationManager) getSystemService(LOCATION_SERVICE);
					// The GPS fix is tried first and the network fix second. Neither asks for a
					// new fix, so a device with no stored position gets no address.
					android.location.Location loc = lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
					if (loc == null) {
						loc = lm.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
					}
					if (loc != null && Geocoder.isPresent()) {
						// Only the first address line of the single result is used.
						List<Address> list = new Geocoder(FrmMdcApp.this).getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
						if (list != null && !list.isEmpty()) {
							target.setText(list.get(0).getAddressLine(0));
							return;
						}
					}
					// No position, no geocoder, or no address all lead to the same message.
					showToast(getString(R.string.msgLocationEnableErrror));
				} catch (Exception e) {
					// A geocoder or location error is only logged; the user sees no message.
					Logger.e(e);
				}
			}

			@Override
			public void onPermissionDenied(int requestCode) {
			}
		});
	}

	void requestBleEnabled(final SuccessErrorCallback callback) {
		// On failure the form shows its own message, then passes the code to the callback as text;
		// for example, 2 becomes "2".
		enableBluetooth(true, new FrmModelEnableBluetoothCallback() {
			@Override
			public void onBluetoothEnabled() {
				callback.onSuccess();
			}

			@Override
			public void onBluetoothEnableError(int error) {
				showBluetoothErrorMessage(error);
				callback.onError(String.valueOf(error));
			}
		});
	}

	// ===========================================================
	// Script timer and live data
	// ===========================================================

	/**
	 * Calls the script's onJSTimer hook every given milliseconds until stopJSTimer; the next tick
	 * is set once the hook has returned.
	 */
	void startJSTimer(int milliseconds, boolean fireNow, String from) {
		Logger.d(TAG, "startJSTimer(" + milliseconds + ") from " + from);
		// Any earlier timer is stopped first, so at most one is running.
		stopJSTimer();
		// Values below 1 are raised to 1 ms; for example, 0 or -5 become 1.
		mJSTimerMillis = Math.max(milliseconds, 1);
		mJSTimerRunning = true;
		mJSTimerHandler = new MHandler() {
			@Override
			public void handleMessage(Message msg) {
				// A tick from a handler that is no longer current, or one arriving after
				// stopJSTimer, does nothing. This is how the timer ends.
				if (!mJSTimerRunning || this != mJSTimerHandler) {
					return;
				}
				final MHandler handler = this;
				mController.onJSTimer(success -> {
					// The next tick is queued only after the hook reports back, so slow hooks
					// never overlap. For example, a 1000 ms period with a hook taking 300 ms gives
					// ticks about 1300 ms apart.
					if (mJSTimerRunning && handler == mJSTimerHandler) {
						handler.sendEmptyMessageDelayed(0, mJSTimerMillis);
					}
				});
			}
		};
		// fireNow sends the first tick at once instead of after one period.
		mJSTimerHandler.sendEmptyMessageDelayed(0, fireNow ? 0 : mJSTimerMillis);
	}

	void stopJSTimer() {
		// Clearing the flag and the reference is enough: any queued tick checks both and stops.
		mJSTimerRunning = false;
		if (mJSTimerHandler != null) {
			mJSTimerHandler = null;
		}
	}

	/**
	 * Polls the server for new data every interval milliseconds; changed data reloads the question.
	 */
	void startLiveData(int interval) {
		AppSyncLiveData liveData = AppSyncLiveData.getInstance();
		// The callback replaces any earlier one. Definition changes redraw the whole question;
		// table data changes only refresh the current panel, which is the dialog's panel when one
		// is open.
		liveData.setSyncLiveDataCallback(new AppSyncLiveData.SyncLiveDataCallback() {
			@Override
			public void onDefinitionDataChanged() {
				MUiThread.runOnMainThread(FrmMdcApp.this::refresh);
			}

			@Override
			public void onTabgenDataChanged() {
				MUiThread.runOnMainThread(() -> {
					PanelQuestion panel = getCurrentPanelQuestion();
					if (panel != null) panel.refresh();
				});
			}
		});
		liveData.start(interval);
	}

	void stopLiveData() {
		// Called from onDestroy; onPause only pauses live data.
		AppSyncLiveData.getInstance().stop();
	}
}
