/*
 * Drives the dashboard from which the user starts data-collection apps, opens app groups, syncs,
 * and logs in or out. onCreate finds the views, runs the start-up checks and ends in prepareUI.
 * onResume normally rebuilds the grid and the drawer from the local database through refresh,
 * either at once or after a requested sync, and refresh may also reopen the last app or launch one
 * requested from outside. Grid and drawer clicks pass the double-click and busy guards and end in
 * startDataCollection, which opens FrmMdcApp. Syncs and app starts share the AppStatus busy state,
 * and mDataCollectionCanStart allows one app start per resume.
 */
package com.belsaro.mdc.android.gui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.belsaro.android.lib.gui.animation.AnimationFactory;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.gui.widget.badge.BadgeView;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.barcode.BarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.barcode.kdcbarcode.KdcBarcodeManager;
import com.belsaro.mdc.android.advancedfeatures.beacon.config.BeaconParams;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppBeacon;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppImage;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.app.AppLocation;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppStatus;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.app.AppUpdater;
import com.belsaro.mdc.android.app.callback.syncprocess.LoginCallback;
import com.belsaro.mdc.android.app.callback.syncprocess.SyncDataCallback;
import com.belsaro.mdc.android.app.callback.syncprocess.UserStatusCallback;
import com.belsaro.mdc.android.gui.dialog.AboutDialog;
import com.belsaro.mdc.android.gui.dialog.ActivationDialog;
import com.belsaro.mdc.android.gui.dialog.LocalCopiesHistoryPickerDialog;
import com.belsaro.mdc.android.gui.dialog.MessageDialog;
import com.belsaro.mdc.android.gui.dialog.QuestionnaireDraftsPickerDialog;
import com.belsaro.mdc.android.gui.dialog.SyncReportDialog;
import com.belsaro.mdc.android.gui.dialog.callback.ActivationDialogCallback;
import com.belsaro.mdc.android.gui.dialog.callback.QuestionnaireDraftsPickerDialogCallback;
import com.belsaro.mdc.android.gui.dialog.callback.SyncReportDialogCallback;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelEnableBluetoothCallback;
import com.belsaro.mdc.android.gui.helper.PreventDblClick;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.util.UiUtils;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AExtQuestionnaire;
import com.belsaro.mdc.android.model.QuestionnaireDraft;
import com.belsaro.mdc.android.model.QuestionnaireExt;
import com.belsaro.mdc.android.model.QuestionnairesGroups;
import com.belsaro.mdc.android.model.eventbus.ChangedDeviceLocationSettingsEvent;
import com.belsaro.mdc.android.model.eventbus.CloseAppEvent;
import com.belsaro.mdc.android.model.eventbus.PushNotificationEvent;
import com.belsaro.mdc.android.os.MUiThread;
import com.belsaro.mdc.android.store.dao.AExtDAOQuestionnaires;
import com.belsaro.mdc.android.store.dao.AExtDAOQuestionnairesDrafts;
import com.belsaro.mdc.android.store.dao.AExtDAOQuestionnairesGroups;
import com.belsaro.mdc.android.sync.model.Login;
import com.belsaro.mdc.android.sync.model.LoginExtraData;
import com.belsaro.mdc.android.sync.model.UserStatus;
import com.belsaro.mdc.android.util.callback.FinishCallback;
import com.belsaro.mdc.android.util.callback.SuccessErrorCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Serves as the click listener for both grids and for the drawer, so every click route runs the
 * same guards in the same order: close the drawer, reject double clicks through PreventDblClick,
 * then reject the click while AppStatus is busy. The ViewFlipper holds two pages. One is the main
 * grid of groups and ungrouped apps, the other the grid of apps in the selected group.
 */
public class FrmDataCollectionChoice extends FrmModel implements AdapterView.OnItemClickListener, NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "FRM_DATA_COLLECTION_CHOICE";

    // ------------ Constants ---------------------- //
    private static final int GROUPS_PAGE_INDEX = 0, APPS_PAGE_INDEX = 1;

    /**
     * Used by startDataCollectionUIDelayed. The app start runs as a separate main-thread task this
     * many milliseconds after the waiting dialog is shown, not inside the click handler itself.
     */
    private static final int DELAY_DATACOLLECTION_START = 200; // ms


    /**
     * Item id of the messenger entry in the drawer's app group. onNavigationItemSelected tests for
     * it first, because it treats every other item id in that group as an idq to look up.
     */
    private static final int MDCM_MENU_ITEM_ID = -98565;
    /**
     * A decoded icon narrower than this is scaled to a square of this size. For example, a 48 px
     * wide icon becomes 64 by 64, while a 128 px icon is kept as decoded.
     */
    private static final int MIN_APP_ICONS_WIDTH = 64; // px
    // --------------------------------------------- //

    private boolean firstTimeShow = true;
    /**
     * Child GROUPS_PAGE_INDEX is the main grid and child APPS_PAGE_INDEX the grid of one group.
     * backOrExitActionPerformed reads the displayed child to choose between going back a page and
     * leaving the screen.
     */
    private ViewFlipper flip = null;

    // ------------ Main layout ---------------------- //
    private GridView questionnairesAndGroupsMainList = null;
    /**
     * Filled only by loadQuestionnaireOfGroup, for the group chosen in onItemClick. It shares
     * onItemClick with the main grid.
     */
    private GridView questionnairesSubList = null;
    /**
     * A pull gesture starts a sync without the progress dialog. refresh turns the spinner off
     * again.
     */
    private SwipeRefreshLayout mSwipeRefresh = null;
    /**
     * Outer container of the first-use message. setBottomMessage shows it while fewer than two
     * syncs are counted, and onItemClick hides it once the user opens a group.
     */
    private LinearLayout llMainBottomMessage = null;
    private LinearLayout llBottomMessage = null;
    private ImageView imgBottomMessage = null;
    private TextView lblBottomMessage = null;
    /**
     * Sync message row; setBottomMessage hides it on every call.
     */
    private LinearLayout llBottomSyncMessage = null;
    private TextView lblBottomSyncMessage = null;
    // ----------------------------------------------- //

    // ------------ Navigation layout ---------------------- //
    private NavigationView navView = null;
    /**
     * Inflated on its own and attached to navView in onCreate. It holds the photo, full name and
     * mail or user name that setUserInfo writes on every refresh.
     */
    private LinearLayout llNavHeader = null;
    private CircleImageView imgProfile = null;
    private TextView txtNavHeaderProfileUserName = null, txtNavHeaderProfileTitle = null;
    // ------------ Heder layout ---------------------- //
    private LinearLayout llImgHeader = null;
    /**
     * Header image widgets. setHeaderUI hides all of them and shows them only when
     * guicustomdashboardheaderimage is set.
     */
    private RelativeLayout rlImgHeader = null;
    private ImageView imgHeader = null;
    private ProgressBar prgImgHeader = null;
    // ----------------------------------------------- //

    // ------------- Group ----------------- //
    private ArrayList<Integer> listOfIdqOfSelectedGroup = null;
    /**
     * Collects every idq listed by any group. It is cleared and rebuilt on each main-grid load so
     * that apps belonging to a group are left off the main grid. The list above it holds the idqs
     * of the group currently shown on the second page.
     */
    private ArrayList<Integer> listOfIdqInGroups = null;
    // ------------------------------------- //

    private int portraitColumnCount = 1;
    /**
     * Read from config in prepareUI with a default of 1. The counts are applied to both grids for
     * the current orientation there and again in onConfigurationChanged.
     */
    private int landscapeColumnCount = 1;

    // ------------- Login & Activation ----------------- //
    private ActivationDialog mActivationDialog = null;
    // ------------------------------------ //

    // ------------- For report Dialog sync ----------------- //
    private int mLastSyncSentIdgrCount = 0, mLastSyncSentFileCount = 0;
    /**
     * Kept so showSyncReport can dismiss an open report before showing the next one. The two
     * counters beside it are zeroed at each sync start and set in onSuccess, so a report shows
     * only the last sync's numbers.
     */
    private SyncReportDialog mSyncReportDialog = null;
    // ------------------------------------ //


    // ---------------------------------------------- //
    private final AppConfig mAppConfig = AppConfig.getInstance();
    // ------------------------------------ //


    // ---------- External service ---------------- //
    private AExtQuestionnaire mExternalSelectedQ = null;
    // ------------------------------------ //

    // ---------- Abilitato in onResume, disabilitato all'avvio di un modulo
    private boolean mDataCollectionCanStart = false;
    // --------------------------------- //


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frm_collection_choice);

        // Inizialmente deve essere sempre true
        firstTimeShow = true;

        // Both lists start empty, so backOrExitActionPerformed's size test and the main-grid
        // filter work before any group is opened or any load has run.
        listOfIdqOfSelectedGroup = new ArrayList<Integer>();
        listOfIdqInGroups = new ArrayList<Integer>();

        // Init ViewFlipper
        flip = (ViewFlipper) findViewById(R.id.viewFlipper);
        // Transitions are cleared so the first page shows without animation. onItemClick and
        // backOrExitActionPerformed each set their own animation for a single flip.
        flip.setInAnimation(null);
        flip.setOutAnimation(null);
        flip.setDisplayedChild(GROUPS_PAGE_INDEX);

        llImgHeader = (LinearLayout) findViewById(R.id.llImgHeader);
        rlImgHeader = findViewById(R.id.rlImgHeader);
        imgHeader = (ImageView) findViewById(R.id.imgHeader);
        prgImgHeader = (ProgressBar) findViewById(R.id.prgImgHeader);

        // Questionnaires and Group List
        questionnairesAndGroupsMainList = (GridView) findViewById(R.id.questionnairesAndGroupsMainList);
        // Questionnaires List
        questionnairesSubList = (GridView) findViewById(R.id.questionnairesSubList);
        // Main bottom message layout
        llMainBottomMessage = (LinearLayout) findViewById(R.id.mainBottomMessageLayout);
        // Initialize messageLayout and related Views
        llBottomMessage = (LinearLayout) findViewById(R.id.bottomMessageLayout);
        imgBottomMessage = (ImageView) findViewById(R.id.bottomMessageImg);
        lblBottomMessage = (TextView) findViewById(R.id.bottomMessageLbl);
        // Sync message layout
        llBottomSyncMessage = findViewById(R.id.bottomSyncMessageLayout);
        lblBottomSyncMessage = (TextView) findViewById(R.id.bottomSyncMessageLbl);

        // Inizializzo il NavigationView
        llNavHeader = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.frm_collection_choice_nav_header, null);
        // The header is a separate inflated view, so its children are found on llNavHeader rather
        // than through the activity's findViewById.
        llNavHeader.setBackgroundColor(AppGuiCustomization.getInstance().getNavigationDrawerHeaderBackgroundColor());

        imgProfile = (CircleImageView) llNavHeader.findViewById(R.id.imgProfile);
        txtNavHeaderProfileUserName = (TextView) llNavHeader.findViewById(R.id.navHeaderTxtProfileUserName);
        txtNavHeaderProfileTitle = (TextView) llNavHeader.findViewById(R.id.navHeaderTxtProfileTitle);

        // setUserInfo writes into the three header views found just above, so it must run after
        // them. It does not need the header to be attached to navView yet.
        setUserInfo();

        navView = (NavigationView) findViewById(R.id.nav_view);
        navView.addHeaderView(llNavHeader);

        navView.setNavigationItemSelectedListener(this);
        // Both items start hidden. setNavigationViewMenuItemsApp copies each standard item's
        // visibility when it rebuilds the menu, so the hidden state survives every reload.
        navView.getMenu().findItem(R.id.navMenuNotificationHistory).setVisible(false); // default hidden
        navView.getMenu().findItem(R.id.navMenuConfig).setVisible(false); // default hidden

        // Initialize refresh layout
        mSwipeRefresh = findViewById(R.id.swipeRefresh);
        mSwipeRefresh.setColorSchemeResources(R.color.refresh_progress_0, R.color.refresh_progress_1,
                R.color.refresh_progress_2, R.color.refresh_progress_3);
        // A swipe calls startSyncUI(false). It takes the busy state like the drawer's sync entry
        // but opens no progress dialog, and it starts nothing while something else holds
        // AppStatus.
        mSwipeRefresh.setOnRefreshListener( () -> startSyncUI(false));

        // Beacons
        checkBeacons();

        // Check if channel has been update from version 4 to 5 and ... maybe not sync
        checkIfClientUpdatedFromV4();

        checkToShowAdminAccessForm();

        startKdc();

        setHeaderUI();
        setBottomMessage();
        setLoginAndLogoutMenu();
        // Runs last, after the header, the bottom message and the login menu are set, because it
        // may open the activation dialog, the login form or the intro over this screen.
        prepareUI();
    }



    @Override
    public void onResume() {
        super.onResume();

        // Close session - manually API call
        if (AppLogin.getInstance().isSessionExpired()) {
            // Logging out also opens the login form, so an expired session sends the user straight
            // back to login.
            logout();
        }

        // Registro il receiver utilizzato per avvertire da FCM nuovi messaggi
        if(!EventBus.getDefault().isRegistered(this)){
            // The check avoids a second registration when resume follows resume, since EventBus
            // rejects registering the same subscriber twice.
            EventBus.getDefault().register(this);
        }

        // Re-enables starting an app before the refresh below, which opens a pending external
        // app; startDataCollection turns it off so a second start cannot race before the next resume.
        mDataCollectionCanStart = true;

        // check if a sync is request
        if (mAppConfig.getBooleanValue("synconresume")) {
            // Both flags are read and then cleared before any sync starts, so a single request
            // leads to one sync attempt even if the screen resumes again.
            final boolean backgroundSync = mAppConfig.getBooleanValue("synconresumebackground");
            mAppConfig.setValue("synconresume", false);
            mAppConfig.setValue("synconresumebackground", false);
            if (backgroundSync) {
                // A background sync shows nothing and its callbacks are empty. The grid is
                // therefore refreshed straight away from the current data, not after the sync
                // ends.
                startSyncBackground();
                refresh(true);
            } else {
                // The foreground sync waits until AppStatus is free and then holds it. startSync
                // releases it on success, failure or refusal, and the grid is refreshed from
                // completeOperationAfterSync or the report's OK button.
                AppStatus.runOnMainThreadWhenFreeAndSetBusy(
                        () -> startSync(true, null), "FrmDataCollectionChoice.onResume", 500
                );
            }
        } else {
            refresh(true);
        }

        // Check for updates
        AppUpdater.getInstance().checkUpdate(this);
        // Runs after the reload. It logs out when a user is marked as logged in but no sync
        // session token exists.
        checkSession();

    }

    @Override
    public void onPause() {
        super.onPause();

        //Unsubscribe FCM messages receiver
        if(EventBus.getDefault().isRegistered(this)){
            // Unregistering here means push, location and close events are handled only while this
            // screen is resumed. A sticky location event posted meanwhile is delivered at the next
            // register in onResume.
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects the barcode reader whether or not startKdc connected it.
        stopKdc();
    }


    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Only portrait and landscape change the column counts; any other orientation value keeps
        // the counts in use.
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            questionnairesAndGroupsMainList.setNumColumns(portraitColumnCount);
            questionnairesSubList.setNumColumns(portraitColumnCount);
        } else if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            questionnairesAndGroupsMainList.setNumColumns(landscapeColumnCount);
            questionnairesSubList.setNumColumns(landscapeColumnCount);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Close drawer
        closeDrawerMenu();

        // Double click not allowed
        if (!PreventDblClick.canClick("FrmDataCollectionChoice.onOptionsItemSelected")) {
            // Returning false reports the event as not handled when a double click or busy state
            // blocks it.
            return false;
        }

        // Busy - check
        if (AppStatus.isBusy("FrmDataCollectionChoice.onOptionsItemSelected")) {
            return false;
        }

        if (item.getItemId() == android.R.id.home) {
            // The toolbar's home arrow takes the same path as the hardware back key.
            backOrExitActionPerformed();
        }

        return true;
    }

    /**
     * Click on left menu item performed
     * @param menuItem: selected menu
     * @return boolean: always false
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {

        // Close drawer
        closeDrawerMenu();

        // Double click not allowed
        if (!PreventDblClick.canClick("FrmDataCollectionChoice.onNavigationItemSelected")) {
            return false;
        }

        // Busy - check
        if (AppStatus.isBusy("FrmDataCollectionChoice.onNavigationItemSelected")) {
            return false;
        }

        // Drawer app entries are added in group navMenuGroupApp with the app's idq as item id,
        // which is why the id is passed straight to the questionnaire lookup below.
        int groupItemClicked = menuItem.getGroupId();
        int itemClicked = menuItem.getItemId();

        if(groupItemClicked == R.id.navMenuGroupApp) {
            //App menu Voices clicked
            if (itemClicked == MDCM_MENU_ITEM_ID) {
                UiUtils.openMdcMessenger(this, null);
            } else {
                try {
                    AExtQuestionnaire app = AppDb.getInstance().getDAOFactory().getDAOQuestionnaires().getRecord(itemClicked);
                    startDataCollectionUIDelayed(app);
                } catch (Exception e) {
                    Logger.d(TAG, "Unable to load app: " + itemClicked);
                }
            }
        } else {

            // MENU Synchronize clicked
            if (itemClicked == R.id.navMenuSync) {
                // Opens the progress dialog and holds the busy state until the sync callback or a
                // refusal releases it.
                startSyncUI(true);
            }
            // MENU Notification history clicked
            else if (itemClicked == R.id.navMenuNotificationHistory) {
                showForm(FrmNotificationHistory.class);
            }
            // MENU Config clicked
            else if (itemClicked == R.id.navMenuConfig) {
                showForm(FrmConfig.class);
            }
            // MENU About clicked
            else if (itemClicked == R.id.navMenuAbout) {
                AboutDialog dialog = new AboutDialog(this);
                dialog.setReActivationLinkVisible(true);
                dialog.show();
            }
            // MENU Logout clicked
            else if (itemClicked == R.id.navMenuUserLogout) {
                // May offer a sync first when unsent answer groups exist, and logs out only after
                // that sync succeeds.
                confirmLogout();
            }
            // MENU Login clicked
            else if (itemClicked == R.id.navMenuUserLogin) {
                login();
            }
        }
        // Returning false leaves the chosen entry unmarked as selected in the drawer, so no item
        // stays highlighted.
        return false;
    }

    /**
     * A questionnaire or group clicked
     * @param parent: Adapter view UI element
     * @param view: View selected
     * @param position: Position in the array
     * @param id: id
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

        // Close drawer
        closeDrawerMenu();

        // Double click not allowed
        if (!PreventDblClick.canClick("FrmDataCollectionChoice.onItemClick")) {
            return;
        }

        // Busy - check
        if (AppStatus.isBusy("FrmDataCollectionChoice.onItemClick")) {
            return;
        }

        // The item may come from either grid. A questionnaire starts after the short delay, while
        // a group fills the second page and flips to it.
        QuestionnaireOrGroupArrayItem item = (QuestionnaireOrGroupArrayItem) parent.getItemAtPosition(position);
        // Se si tratta di un questionario lo apro
        if (item.getType() == QuestionnaireOrGroupArrayItem.TYPE_QUESTIONNAIRE) {
            startDataCollectionUIDelayed(item.getQ());
        }

        // Se è stato fatto il click su un gruppo visualizzo il sottomenu
        if (item.getType() == QuestionnaireOrGroupArrayItem.TYPE_GROUP) {
            QuestionnaireOrGroupArrayItem itemOfGroup = (QuestionnaireOrGroupArrayItem) parent.getItemAtPosition(position);
            listOfIdqOfSelectedGroup.clear();
            // The selection list becomes the group's own idq list. loadQuestionnaireOfGroup
            // filters it against the enabled apps, and backOrExitActionPerformed tests it for
            // emptiness.
            listOfIdqOfSelectedGroup = itemOfGroup.getQuestionnaireGroup().getIdqList();
            loadQuestionnaireOfGroup();
            Animation strangeAnimation = AnimationFactory.inFromRightAnimation(180, null);
            flip.setAnimation(strangeAnimation);
            // The sub grid is loaded before the flip, so the page appears already filled.
            flip.setDisplayedChild(APPS_PAGE_INDEX);

            // Nascondo il messaggio principiale per appo il primo accesso in quanto l'utente è andato
            // sui gruppi o sulle app.
            llMainBottomMessage.setVisibility(View.GONE);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is always consumed here, so the system never finishes the activity on
            // its own. Leaving happens only through backOrExitActionPerformed.
            backOrExitActionPerformed();
            return true; // always eat it!
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected boolean isAutoSyncForm() {
        return true;
    }

    @Subscribe
    public void onPushNotificationEvent(PushNotificationEvent event) {
        // Only messages flagged as sync act; other push messages are ignored. A sync already
        // running makes this message redundant, and otherwise the sync waits until any busy action
        // started by the user has released AppStatus.
        if (event != null && event.getMessage() != null && event.getMessage().isSync()) {
            // Nel caso in cui un sync sia già in esecuzione non può farne partire un altro: posso skippare il messaggio
            if (AppSyncProcess.getInstance().isSyncDataRunning()) {
                Logger.d(TAG, "onPushNotificationEvent skipped already sync");
                return;
            }
            // chiamo questo metodo in quanto è possibile che l'utente abbia già premuto un bottono
            // e di conseguenza abbia settato il busy
            AppStatus.runOnMainThreadWhenFreeAndSetBusy(() -> startSync(true, null), "FrmDataCollectionChoice.onPushNotificationEvent");
        }
    }


    @Subscribe(sticky = true)
    public void onChangedDeviceLocationSettingsEvent(ChangedDeviceLocationSettingsEvent event) {
        // Removing the sticky event first makes it act once. Otherwise it would be delivered again
        // at every register in onResume.
        EventBus.getDefault().removeStickyEvent(event);
        checkLocation();
    }

    @Subscribe
    public void onCloseAppEvent(CloseAppEvent closeAppEvent) {
        // The toast is shown before every activity is closed, on a close request pushed through
        // EventBus.
        showToast(R.string.msgCloseAppFromAdmin);
        closeAllActivities();
    }

    //########### Private methods ######################

    private void prepareUI() {

        // Repeats the flipper reset from onCreate, then applies the configured column counts for
        // the current orientation.
        Configuration configuration = getResources().getConfiguration();

        // Set Flipper on UI
        flip.setInAnimation(null);
        flip.setOutAnimation(null);
        flip.setDisplayedChild(GROUPS_PAGE_INDEX);

        // Initialize columns count
        portraitColumnCount = mAppConfig.getIntValue("guicustomdashboardcolumncountportrait", 1);
        landscapeColumnCount = mAppConfig.getIntValue("guicustomdashboardcolumncountlandscape", 1);
        // Checks the orientation of the screen
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            questionnairesAndGroupsMainList.setNumColumns(portraitColumnCount);
            questionnairesSubList.setNumColumns(portraitColumnCount);
        } else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            questionnairesAndGroupsMainList.setNumColumns(landscapeColumnCount);
            questionnairesSubList.setNumColumns(landscapeColumnCount);
        }


        // if there is an external Q to load, hide UI
        if (mExternalSelectedQ != null)
            flip.setVisibility(View.INVISIBLE);


        // Activation or login
        if (!activateOrLogin()) {
            // Runs only when neither activation nor login is needed. The language check inside the
            // callback runs whenever checkServerUserStatus calls back, whatever its success flag,
            // and that happens only for a logged-in user. A changed language starts a full sync
            // with dialog.
            setUserInfo();
            checkLocation();
            checkServerUserStatus((success) -> {
                // Se la lingua è stata modificata
                if (checkIfLangIsChanged()) {
                    startSyncUI(true);
                }
            });
        }

        // pagina introduttiva
        checkShowIntro();
    }


    /**
     * Check if user must see intro java
     * @return true if user must see it
     */
    private boolean isShowIntro() {
        try {
            return !AppConfig.getInstance().getBooleanValue("hideintro")
                    && !StringUtils.trim(getString(R.string.introspecs)).isEmpty();
        } catch (Exception e) {
        }
        return false;
    }

    private boolean checkIfLangIsChanged() {

        //###################################################################
        //########### Check for change language #############################
        //###################################################################
        AppLang appLang = AppLang.getInstance();
        // Compares the stored and current languages. Empty stored "" with current "en": "en" is
        // stored and false returned, so a first run never syncs. Stored "en" with current "de":
        // "de" is stored and true returned, so prepareUI syncs. The next call then finds "de"
        // equal to "de" and returns false.
        String lastLang = appLang.getLastLang();
        String currentLang = appLang.getLang();

        if (!lastLang.isEmpty()) { // se non è vuota
            if (!lastLang.equals(currentLang)) {
                appLang.setLastLang(currentLang);
                return true;
            }
        } else {
            appLang.setLastLang(currentLang);
        }

        return false;
    }

    private void checkServerUserStatus(final FinishCallback callback) {
        Logger.d(TAG, "checkServerUserStatus: " + AppLogin.getInstance().isLogged());

        // When nobody is logged in the callback is never called, so prepareUI's language check is
        // skipped.
        if (AppLogin.getInstance().isLogged()) {
            AppSyncProcess.getInstance().getUserStatus(new UserStatusCallback() {
                @Override
                public void onSuccess(final UserStatus userStatus) {

                    Logger.d(TAG, "checkServerUserStatus onSuccess: " + userStatus);

                    // An expired password reports false, then asks for a forced change. A
                    // successful change goes through login again, and a cancelled change leaves
                    // the screen as it is.
                    if (userStatus.getPasswordExpired()) {
                        callback.onFinish(false);
                        showDialog(getString(R.string.msgPasswordExpiredChangeRequired), getString(R.string.ok), new MessageDialog.DialogCallback() {
                            @Override
                            public void onPositiveButton(final String inputValue) {
                                AppLogin appLogin = AppLogin.getInstance();
                                Bundle bundle = new Bundle();
                                bundle.putString("keyserveruser", appLogin.getUserParams().getServerUser());
                                bundle.putBoolean("keyforcechange", true);
                                showForm(FrmChangePassword.class, 1839, bundle, (requestCode, resultCode, result) -> {
                                    if (resultCode == Activity.RESULT_OK) {
                                        login();
                                    }
                                });
                            }
                        });
                    } else {
                        callback.onFinish(true);
                    }
                }

                @Override
                public void onFailure(String status, String error) {
                    Logger.d(TAG, "checkServerUserStatus onFailure: " + " status=" + status + ", error=" + error);
                    // Only USER_DELETED ends the session. Any other failure status reports true,
                    // so a server error does not block the language check.
                    if (status.equals("USER_DELETED")) {
                        callback.onFinish(false);
                        logout();
                    } else {
                        callback.onFinish(true);
                    }
                }
            });
        }
    }

    private void checkLocation() {

        // Tracking is stopped first when device location is off. Then it is started with a
        // permission check if tracking is enabled, and stopped otherwise.
        final AppLocation appLocation = AppLocation.getInstance();

        // stop tracking if the device settings does not allow location
        if (!appLocation.isDeviceLocationEnabled(""))
            appLocation.stopLocationTracker();

        if(appLocation.isLocationTrackerEnabled())
            appLocation.checkPermissionAndStartLocationTracker(this);
        else
            appLocation.stopLocationTracker();
    }

    private void checkShowIntro() {
        try {
            // The intro opens only when hideintro is false and the introspecs string is not blank
            // after trimming. Any exception skips the intro without a message.
            if (!AppConfig.getInstance().getBooleanValue("hideintro")
                    && !StringUtils.trim(getString(R.string.introspecs)).isEmpty())
                startActivity(new Intent(this, FrmIntro.class));
        } catch (Exception e) {
        }
    }

    private void checkBeacons() {
        // Beacon parameters are reloaded before AppBeacon reads its enable flag, so a config
        // changed by a sync takes effect. Discovery starts only in the Bluetooth-enabled callback,
        // and an enable error is shown to the user.
        BeaconParams.getInstance().reload();
        final AppBeacon appBeacon = AppBeacon.getInstance();
        // Beacon management
        if (appBeacon.isBeaconEnabled()) {
            enableBluetooth(appBeacon.isAlarmBeaconEnable(), new FrmModelEnableBluetoothCallback() {
                @Override
                public void onBluetoothEnabled() {
                    appBeacon.startDiscovering();
                }

                @Override
                public void onBluetoothEnableError(int errorCode) {
                    showBluetoothErrorMessage(errorCode);
                }
            });
        }
    }

    private boolean checkIfClientUpdatedFromV4() {
        AppSyncProcess appSyncProcess = AppSyncProcess.getInstance();
        // A missing sync session token is taken as the sign of an update from the older client.
        // The check proceeds only if a real password is still stored, so that a silent login can
        // create the token.
        if (!appSyncProcess.sessionTokenExists()) { // No token sync -> passato da 4 a 5
            final AppLogin appLogin = AppLogin.getInstance();
            final AppLogin.UserParams userParams = appLogin.getUserParams();
            // Se identificato utente
            if (!userParams.getServerPwd().equals("") && !userParams.getServerPwd().equals("-")) {
                // The waiting dialog covers the login call and is dismissed in both callbacks.
                ProgressDialog.showWaitingDialog(this);
                appSyncProcess.login(userParams.getServerUser(), userParams.getServerPwd(),
                        appLogin.getLoginMethod(), appLogin.isRememberMe(),
                        new LoginCallback() {
                            @Override
                            public void onFailure(final String status, final String error, final LoginExtraData extraData) {
                                ProgressDialog.dismissWaitingDialog();
                                showDialog(getString(R.string.msgSessionProblemAfterUpdateFromV4), getString(R.string.ok), new MessageDialog.DialogCallback() {
                                    @Override
                                    public void onPositiveButton(final String inputValue) {
                                        // A failed login after the update closes the whole app
                                        // once the user confirms the message.
                                        closeAllActivities();
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(final Login login) {
                                // Nascondo la pwd vera assegnandone una fittizia
                                appLogin.setUserParams(userParams.getServerUser(), "-");
                                // Only the user name is kept with the "-" marker, so the stored
                                // password no longer matches a real one.
                                ProgressDialog.dismissWaitingDialog();
                            }
                        });
                // True means a login attempt was started; false means nothing was done.
                return true;
            }
        }
        return false;
    }


    /**
     * checkSession
     *
     * @return boolean: Controlla la seesione qualora fosse già scaduta
     */
    private boolean checkSession() {
        // True unless a logged-in user has no session token. In that case logout also opens the
        // login form.
        boolean sessionIsValid = true;
        if (AppLogin.getInstance().isLogged()) { // Utente loggato
            if (!AppSyncProcess.getInstance().sessionTokenExists()) { // Non c'è sessione
                logout(); // Rifaccio il login
                sessionIsValid = false;
            }
        }
        return sessionIsValid;
    }



    private void setHeaderUI() {

        // For hide and show the main layout header load the ImageView and ProgressBar
        llImgHeader.setVisibility(View.GONE);
        // Every header view is hidden first, so removing the config image on a later call also
        // removes the header.
        rlImgHeader.setVisibility(View.GONE);
        imgHeader.setVisibility(View.GONE);
        prgImgHeader.setVisibility(View.GONE);

        AppConfig appConfig = AppConfig.getInstance();
        String headerImage = appConfig.getStringValue("guicustomdashboardheaderimage");
        // An empty config value keeps the header hidden. Otherwise the containers and the spinner
        // are shown and AppImage loads the image into imgHeader, driving prgImgHeader as its
        // progress view.
        if (!headerImage.isEmpty()) {

            // Shoe Header Main Layout
            llImgHeader.setVisibility(View.VISIBLE);
            rlImgHeader.setVisibility(View.VISIBLE);
            prgImgHeader.setVisibility(View.VISIBLE);

            // Show Image with progress
            AppImage appImage = AppImage.with(this);
            appImage.loadDefault(headerImage);
            appImage.progress(prgImgHeader);
            appImage.into(imgHeader);
        }
    }



    /**
     * setNavigationViewMenuItemsApp
     * Il menu laterale viene azzerato, e vengono caricate le app per utente presenti su DB.
     * Vengo riaddate poi le voci di menu standard
     */
    private void setNavigationViewMenuItemsApp(ArrayList<NavigationViewApp> listOfNavigatonViewApp) {

        Menu navMenu = navView.getMenu();

        // Recupero il menu esistente
        ArrayList<MenuItem> menusStandard = new ArrayList<MenuItem>();
        // Menu.clear drops every item, so the standard entries in groups navMenuGroup1 and
        // navMenuGroup2 are collected first and added back after the apps. Entries in any other
        // group, including old app entries, are not kept.
        for (int i = 0; i < navMenu.size(); i++) {
            MenuItem item = navMenu.getItem(i);
            if (item.getGroupId() == R.id.navMenuGroup1 || item.getGroupId() == R.id.navMenuGroup2)
                menusStandard.add(item);
        }

        // svuoto il menu
        navMenu.clear();

        // Aggiungo le app
        if (!StringUtils.trim("").isEmpty()) {
            navMenu.add(R.id.navMenuGroupApp, MDCM_MENU_ITEM_ID, 0, R.string.mdcmMenu).setIcon(R.drawable.ic_mdcm);
        }

        // Aggiungo le altre
        for (NavigationViewApp item : listOfNavigatonViewApp) {
            // Each app entry uses its idq as item id and order 0. That id is what
            // onNavigationItemSelected looks up, and entries appear in the order of the sorted
            // left-menu list.
            MenuItem menuItem = navMenu.add(R.id.navMenuGroupApp, item.getIdq(), 0, item.getAppName());
            menuItem.setIcon(new BitmapDrawable(getResources(), item.getAppImg()));
        }

        // Riaggiungo le voci standard
        for (MenuItem item : menusStandard) {
            // The copies keep group, id, order, title, enabled state, icon and visibility, so
            // hidden entries such as notification history and config stay hidden.
            MenuItem newMenuItem = navMenu.add(item.getGroupId(), item.getItemId(), item.getOrder(), item.getTitle());
            newMenuItem.setEnabled(item.isEnabled());
            newMenuItem.setIcon(item.getIcon());
            newMenuItem.setVisible(item.isVisible());
        }
    }

    private void startKdc() {

        // When the config disables the reader, a reader left connected is disconnected, so a
        // config change takes effect on the next onCreate.
        if (BarcodeManager.isKdcBarcodeEnabled()) {
            KdcBarcodeManager.INSTANCE.connect();
        } else {
            if (KdcBarcodeManager.INSTANCE.isConnected())
                KdcBarcodeManager.INSTANCE.disconnect();
        }
    }

    private void stopKdc() {
        KdcBarcodeManager.INSTANCE.disconnect();
    }

    private boolean activateOrLogin() {
        AppLogin appLogin = AppLogin.getInstance();
        // True when an activation dialog or login form was opened. prepareUI then skips the user,
        // location and status checks. Any other result of the check returns false.
        AppLogin.ActivationOrLoginRequired result = appLogin.checkActivationOrLoginRequired();

        switch (result) {
            case ACTIVATION:
                activation();
                return true;
            case LOGIN:
                login();
                return true;
        }

        return false;
    }

    private void showEditUserProfileForm() {
        // The keyboard is closed before a form or app opens over this screen.
        closeKeyboard();

        // Controllo se c'è un questionario edit user app e
        // se non c'è mostro il form edit utente
        AExtQuestionnaire appForEditUserProfile = null;
        try {
            AExtDAOQuestionnaires dao = AppDb.getInstance().getDAOFactory().getDAOQuestionnaires();

            // Mi faccio restituire tutti i q
            List<AExtQuestionnaire> list = dao.getRecord();
            // The first app whose extension is flagged as the profile app is used to edit the
            // profile; a lookup error leaves none found.
            for (AExtQuestionnaire q : list) {
                QuestionnaireExt qExt = q.getQuestionnaireExt();
                if (qExt != null) {
                    if (qExt.isProfileApp()) {
                        appForEditUserProfile = q;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e);
        }

        // With no profile app, the signup and edit form opens with modetype 2.
        if (appForEditUserProfile != null) {
            startDataCollectionUIDelayed(appForEditUserProfile);
        } else {
            Bundle bundle = new Bundle();
            bundle.putSerializable("modetype", 2);
            showForm(FrmSignupAndEditProfile.class, 0, bundle, true, false);
        }
    }

    private void setBottomMessage() {

        // Show/Hide
        llBottomSyncMessage.setVisibility(View.GONE);
        imgBottomMessage.setVisibility(View.VISIBLE);

        /* Hide bottom message layout and related views */
        llBottomSyncMessage.setVisibility(View.GONE);

        AppConfig config = AppConfig.getInstance();
        // Shows the first-use message until two syncs are counted. A synccount of 0 or 1 keeps
        // both layouts visible, while 2 or more hides them.
        int numberOfSync = config.getIntValue("synccount");
        if (numberOfSync < 2) {
            llMainBottomMessage.setVisibility(View.VISIBLE);
            llBottomMessage.setVisibility(View.VISIBLE);
        } else {
            llMainBottomMessage.setVisibility(View.GONE);
            llBottomMessage.setVisibility(View.GONE);
        }
    }

    private void setUserInfo() {
        AppLogin.UserParams userParams = AppLogin.getInstance().getUserParams();

        // Listeners are set again on every call, replacing the previous ones, so repeated
        // refreshes do not stack handlers.
        txtNavHeaderProfileTitle.setOnClickListener((view) -> { showEditUserProfileForm(); });

        try {
            // A missing photo or any error while reading it falls back to the default user icon.
            Bitmap img = userParams.getProfilePhoto();
            if (img == null)
                imgProfile.setImageDrawable(getResources().getDrawable(R.drawable.icon_user_default));
            else
                imgProfile.setImageBitmap(img);
        } catch (Exception e) {
            imgProfile.setImageDrawable(getResources().getDrawable(R.drawable.icon_user_default));
        }

        imgProfile.setOnClickListener((view) -> { showEditUserProfileForm(); });

        // Mail or userName
        String labelMailOrServerUser = userParams.getEmail();
        // An empty mail falls back to the user name label, e.g. the username label followed by the
        // server user.
        if (labelMailOrServerUser.length() == 0)
            labelMailOrServerUser = getString(R.string.lblUsername) + " " + userParams.getServerUser();

        if (txtNavHeaderProfileTitle != null) {
            // For the last logged server user "guest" the title line is hidden and its text is
            // left unchanged.
            if (AppLogin.getInstance().getLastLoggedServerUser().equals("guest"))
                txtNavHeaderProfileTitle.setVisibility(View.GONE);
            else
                txtNavHeaderProfileTitle.setText(labelMailOrServerUser);
        }
        // Trimming removes the joining space when the name or surname is empty.
        if (txtNavHeaderProfileUserName != null)
            txtNavHeaderProfileUserName.setText(StringUtils.trim(userParams.getName() + " " + userParams.getSurname()));
    }

    private void setLoginAndLogoutMenu() {

        // Controllo per i permessi logout
        AppConfig appConfig = AppConfig.getInstance();
        AppLogin appLogin = AppLogin.getInstance();
        final MenuItem menuItem = navView.getMenu().findItem(R.id.navMenuUserLogout);
        // Both entries are hidden first; in the code shown, only logout can be made visible again.
        menuItem.setVisible(false);
        navView.getMenu().findItem(R.id.navMenuUserLogin).setVisible(false);

        // Logout is offered only if the config does not force it hidden, the user is not a guest
        // and a login type is set.
        if (!appConfig.getBooleanValue("guicustomforcehidelogoutmenu")
                && !appLogin.isGuest() && appLogin.getLoginType() != AppLogin.LoginType.NONE) {
            menuItem.setVisible(true);
        }
    }

    private void showSyncReport(boolean syncSucceeded) {
        // An open report is dismissed before a new one is built, so only one is ever shown.
        // Pressing OK on a success report refreshes the grid, while a failed sync shows only a
        // message.
        if (mSyncReportDialog != null)
            mSyncReportDialog.dismiss();
        if (syncSucceeded) {
            mSyncReportDialog = new SyncReportDialog(this, mLastSyncSentIdgrCount, mLastSyncSentFileCount);
            mSyncReportDialog.setSyncReportDialogListener(new SyncReportDialogCallback() {
                @Override
                public void onOkClick() {
                    refresh(true);
                }
            });
            mSyncReportDialog.show();
        } else {
            showDialog(getString(R.string.msgSyncEndNoOk), getString(R.string.ok));
        }
    }

    private void completeOperationAfterSync(final boolean syncSucceeded, boolean restartApp) {
        // A restart takes priority over the toast and the report. The user sees the non-cancelable
        // restart dialog instead.
        if (restartApp) {
            restartApp();
        } else {
            showToast(getResources().getString(syncSucceeded ? R.string.msgSyncEndOk : R.string.msgSyncEndNoOk));
            // runOnUiThread runs the block at once when already on the main thread, as it is when
            // called from startSync's posted tasks.
            runOnUiThread(() -> {
                AppConfig appConfig = AppConfig.getInstance();
                if (appConfig.getBooleanValue("guicustomshowsyncreport"))
                    showSyncReport(syncSucceeded);
                else
                    refresh(true);
            });
        }
    }

    private void startSyncUI(boolean openSyncDialog) {
        startSyncUI(openSyncDialog, null);
    }

    public void startSyncUI(final boolean openSyncDialog, final SuccessErrorCallback syncCallback) {
        // Returns silently while busy, so a second tap or swipe during a sync or app start does
        // nothing. Otherwise the busy state taken here is handed to startSync to release.
        if (!AppStatus.ifFreeSetBusy("FrmDataCollectionChoice.startSyncUI"))
            return;

        startSync(openSyncDialog, syncCallback);
    }

    private void startSync(final boolean openDialog, final SuccessErrorCallback callback) {

        // Zeroed so a report never shows counts from an earlier sync.
        mLastSyncSentIdgrCount = 0;
        mLastSyncSentFileCount = 0;

        // Set when the sync has already failed before syncData returns.
        AtomicBoolean justFinished = new AtomicBoolean(false);

        // Sync
        boolean progressDialogShowed = AppSyncProcess.getInstance().syncData(this, new SyncDataCallback() {

            @Override
            public void onSuccess(final boolean hasSyncAllData, final boolean restartApp, final int sentIdgrCount, final int sentFileCount, final DataChanged dataChanged) {
                // Stored before the main-thread task is posted, so showSyncReport in that task
                // reads the counts of this sync.
                mLastSyncSentIdgrCount = sentIdgrCount;
                mLastSyncSentFileCount = sentFileCount;
                // UI work and the busy release are posted to the main thread, since the callback's
                // thread is decided by AppSyncProcess.
                MUiThread.runOnMainThread(() -> {
                    setBottomMessage();
                    completeOperationAfterSync(true, restartApp);
                    AppStatus.release("FrmDataCollectionChoice.startSync.onSuccess");
                });

                // The caller's success callback is skipped when a restart is needed. confirmLogout
                // then does not log out before the restart dialog.
                if (!restartApp && callback != null)
                    callback.onSuccess();
            }

            @Override
            public void onFailure() {
                // Marks the failure before syncData returns, so the refusal check below does not
                // release the busy state a second time.
                justFinished.set(true);
                MUiThread.runOnMainThread(() -> {
                    setBottomMessage();
                    completeOperationAfterSync(false, false);
                    AppStatus.release("FrmDataCollectionChoice.startSync.onFailure");
                });

                // Reports an empty error text; confirmLogout's handler ignores it and stays logged
                // in.
                if (callback != null)
                    callback.onError("");
            }
        });

        // Show progress dialog
        if (progressDialogShowed && openDialog) {
            showSyncDialog();
        }
        // A sync refused before it starts (too little free space, one already running) runs no
        // callback, so the busy state the caller holds is released here.
        if (!progressDialogShowed && !justFinished.get()) {
            AppStatus.release("FrmDataCollectionChoice.startSync.refused");
        }

    }

    private void startSyncBackground() {
        // Holds no busy state and ignores both results. onResume refreshes the grid straight after
        // starting it.
        AppSyncProcess.getInstance().syncData(this, new SyncDataCallback() {
            @Override
            public void onSuccess(final boolean syncAllData, final boolean restartApp, final int sentIdgrCount, final int sentFileCount, final DataChanged dataChanged) {}

            @Override
            public void onFailure() {}

        });
    }

    private void activation() {
        // A new dialog is built only if none is showing, so repeated resumes do not stack
        // activation dialogs. Cancelling activation finishes this screen.
        if (mActivationDialog == null || !mActivationDialog.isShowing()) {
            mActivationDialog = new ActivationDialog(this);
            mActivationDialog.setActivationDialogListener(new ActivationDialogCallback() {

                @Override
                public void onCancel() {
                    FrmDataCollectionChoice.this.finish();
                }

                @Override
                public void onActivated() {
                }
            });
            mActivationDialog.show();
        }
    }

    private void login() {

        Bundle bundle = null;
        // The login form result decides what follows. An OK result with keyreturnloggedin
        // refreshes the grid for the new user, an OK result without it finishes this screen, and
        // any other result does nothing.
        showForm(FrmLogin.class, 0, bundle, true, false, (requestCode, resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK) {

                Bundle resultBundle = data.getExtras();
                final boolean loggedIn = resultBundle.getBoolean("keyreturnloggedin");
                final boolean syncAllData = resultBundle.getBoolean("keyreturnsyncalldata");
                if (loggedIn) {
                    runOnUiThread(() -> {
                        // Set UI for new user
                        refresh(true);
                    });
                } else {
                    FrmDataCollectionChoice.this.finish();
                }

            }
        });
    }

    private void logout() {
        // AppLogin ends the session before the login form opens, so the form starts with no user
        // logged in.
        AppLogin.getInstance().logout();
        login(); // start always the login activity without animation
    }

    private void confirmLogout() {

        // Check se ci sono dati non sincronizzati. Nel caso chiedo di fare un sync prima del logout
        if (AppDb.getInstance().getDAOFactory().getDAOAnswersGroups().getRecordCount() > 0) {
            showDialog(getString(R.string.msgLogoutExistDataConfirm), getString(R.string.yes), getString(R.string.no), new MessageDialog.DialogCallback() {
                @Override
                public void onPositiveButton(String inputValue) {
                    // The sync runs with its dialog and logs out only on success. A failed or
                    // refused sync keeps the user logged in so unsent answer groups are not left
                    // behind.
                    startSyncUI(true, new SuccessErrorCallback() {
                        @Override
                        public void onSuccess() {
                            logout();
                        }

                        @Override
                        public void onError(final String error) {
                        }
                    });
                }
            });
        } else {
            showDialog(getString(R.string.msgLogoutConfirm), getString(R.string.yes), getString(R.string.no), new MessageDialog.DialogCallback() {
                @Override
                public void onPositiveButton(String inputValue) {
                    logout();
                }
            });
        }
    }

    private void restartApp() {
        CustomDialogBuilder dialog = new CustomDialogBuilder(this);
        dialog.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
        dialog.setTitle(getString(R.string.appName));
        dialog.setContent(getString(R.string.msgConfRestart));
        // Not cancelable, so the only way out is OK, which closes every activity.
        dialog.setCancelable(false);
        dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FrmDataCollectionChoice.this.closeAllActivities();
            }
        });
        dialog.show();
    }

//============= Questionnaires and group ===================== //

    /**
     * Refresh del Layout
     *
     * @param reopenQuestionnaireIfNecessary
     */
    private void refresh(boolean reopenQuestionnaireIfNecessary) {
        // The order matters: the header is updated, then the grid and drawer are rebuilt, which
        // may set the external app, then the last app may be reopened. The options menu is then
        // redrawn and the swipe spinner stopped.
        setUserInfo();
        loadMainQuestionnairesAndQuestionnairesGroups();
        if (reopenQuestionnaireIfNecessary)
            reopenLastQuestionnaireIfNecessary();
        invalidateOptionsMenu();
        mSwipeRefresh.setRefreshing(false);
    }

    private void clearQuestionnairesAndQuestionnairesGroups() {
        // Drops the old rows before the new adapter is set.
        questionnairesAndGroupsMainList.removeAllViewsInLayout();
    }

    /**
     * Carica nella griglia principale i gruppi con app associate e le app non appartenenti
     * a nessun gruppo, ordinate; aggiorna inoltre le app del menu laterale.
     */
    private void loadMainQuestionnairesAndQuestionnairesGroups() {
        clearQuestionnairesAndQuestionnairesGroups();
        QuestionnaireAndGroupIconArrayAdapter listQAdapter = new QuestionnaireAndGroupIconArrayAdapter(this, R.layout.row_data_collection_choice);

        try {

            // Groups are added first, in the order the DAO returns them and unsorted. Ungrouped
            // apps follow, sorted by dashboard order. For example, A with order 2, B with order 1
            // in group G, and C with order 0 give G then A, and C is not shown.
            AExtDAOQuestionnairesGroups daoQGroups = AppDb.getInstance().getDAOFactory().getDAOQuestionnairesGroups();
            AExtDAOQuestionnaires daoQ = AppDb.getInstance().getDAOFactory().getDAOQuestionnaires();

            // Mi faccio restituire i gruppi di q
            ArrayList<QuestionnairesGroups> groupList = (ArrayList) daoQGroups.getRecord();

            // Mi faccio restituire i q abilitati
            ArrayList<AExtQuestionnaire> aTabGenDefList = (ArrayList) daoQ.getEnabledQuestionnaire(true);

            this.listOfIdqInGroups.clear();
            // The idqs are collected for every group, even a group that ends up hidden, so its
            // apps stay off the main grid.
            for (QuestionnairesGroups g : groupList) {
                ArrayList<AExtQuestionnaire> listOfAppForGroups = new ArrayList<AExtQuestionnaire>();
                ArrayList<Integer> idqList = g.getIdqList();

                // Conservo gli idq aggiunti ai gruppi in modo da poter poi escludere
                // dall'inserimento nella lista a fianco i q già aggiunti ai gruppi
                this.listOfIdqInGroups.addAll(idqList);

                // Recupero i questionari associati al gruppo
                for (int idq : idqList) {
                    // A group's apps are matched only among enabled questionnaires, in the group's
                    // idq order. An idq with no enabled app is skipped.
                    for (AExtQuestionnaire q : aTabGenDefList) {
                        if (q.getIdq() == idq) {
                            listOfAppForGroups.add(q);
                        }
                    }
                }

                // A group with no enabled app is left out of the grid.
                QuestionnaireOrGroupArrayItem questionnairesGroup = new QuestionnaireOrGroupArrayItem(g, listOfAppForGroups);
                // Inserisco il gruppo solo se ha dei q associati
                if (listOfAppForGroups.size() > 0) {
                    listQAdapter.add(questionnairesGroup);
                }
            }



            AppDb.getInstance().getDAOFactory().getDAOTabGenDef();

            // Ordering
            AExtDAOQuestionnairesDrafts daoQuestionnairesDrafts = AppDb.getInstance().getDAOFactory().getDAOQuestionnairesDrafts();

            // Per l'ordinamento
            List<OrderedAExtQuestionnaire> list = new ArrayList<OrderedAExtQuestionnaire>();
            List<OrderedAExtQuestionnaire> listLeftMenu = new ArrayList<OrderedAExtQuestionnaire>();
            // Questionnaires without an extension appear on neither the grid nor the drawer.
            for (AExtQuestionnaire q : aTabGenDefList) {

                QuestionnaireExt qExt = q.getQuestionnaireExt();
                if (qExt != null) {
                    int appDashboardOrder = qExt.getAppDashboardOrder();
                    int appLeftMenuOrder = qExt.getAppLeftMenuOrder();

                    // Dashboard order 0 keeps an app off the grid, while any other value, negative
                    // ones included, puts it on.
                    if (appDashboardOrder != 0) {
                        list.add(new OrderedAExtQuestionnaire(q, appDashboardOrder));
                    }
                    // Only a positive left-menu order puts an app in the drawer. Drawer entries
                    // are independent of groups, so a grouped app can still appear there.
                    if (appLeftMenuOrder > 0) {
                        listLeftMenu.add(new OrderedAExtQuestionnaire(q, appLeftMenuOrder));
                    }
                }

            }
            // Sorting goes through OrderedAExtQuestionnaire.compareTo: by order first, then by
            // lower-cased description.
            Collections.sort(list);

            for (OrderedAExtQuestionnaire oq : list) {

                AExtQuestionnaire q = oq.getQuestionnaire();
                // Apps listed under a group are left off the main grid.
                if (!listOfIdqInGroups.contains(q.getIdq())) {

                    // get counter
                    int tgRecordCount = getCounterFromTabGen(q.getIdq());
                    // The record and draft counts are read once per load and stored in the item,
                    // which the adapter then shows as the badge and the drafts line.
                    int draftCount = daoQuestionnairesDrafts.getCountOfQuestionnaire(q.getIdq());

                    // Add
                    listQAdapter.add(new QuestionnaireOrGroupArrayItem(q, tgRecordCount, draftCount));

                    // Si sta eseguendo un questionario esterno da un servizio mdc
                    // verifico se corrisponde a quello corrente e lo avvio
                    if (App.getInstance().getExternalIdq() > 0 && App.getInstance().getExternalIdq() == q.getIdq()) {
                        // The external idq is reset when matched, so it is used once. An external
                        // idq for an app not on the main grid is never matched here.
                        App.getInstance().resetExternalIdq();
                        mExternalSelectedQ = q;
                    }
                }
            }
            // ####################################


            Collections.sort(listLeftMenu);

            ArrayList<NavigationViewApp> listToSet = new ArrayList<NavigationViewApp>();
            for (OrderedAExtQuestionnaire oqleftMenu : listLeftMenu) {

                // Aggiungo l'item
                try {
                    // A custom image takes precedence over the extension image. Decoding or name
                    // errors skip only that drawer entry.
                    String qImg = oqleftMenu.getQuestionnaire().getCustomImg();
                    if (qImg.isEmpty())
                        qImg = oqleftMenu.getQuestionnaire().getQuestionnaireExt().getImg();
                    byte[] bImage = Base64.decode(qImg, Base64.DEFAULT);
                    Bitmap appImg = BitmapFactory.decodeByteArray(bImage, 0, bImage.length);
                    listToSet.add(new NavigationViewApp(oqleftMenu.getQuestionnaire().getNormalizedDesc(), appImg, oqleftMenu.getQuestionnaire().getIdq()));
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
            // Setto le app sul menu laterale
            setNavigationViewMenuItemsApp(listToSet);

            // The adapter is set after the drawer is rebuilt, and this activity handles clicks on
            // its rows.
            questionnairesAndGroupsMainList.setAdapter(listQAdapter);
            questionnairesAndGroupsMainList.setOnItemClickListener(this);

            // On the first reload with an external app pending, the app starts directly without
            // the delay. mExternalSelectedQ is assigned only in this method and never cleared, so
            // any later reload finishes this screen.
            if (mExternalSelectedQ != null) {
                if (firstTimeShow) {
                    firstTimeShow = false;
                    startDataCollectionUI(null, mExternalSelectedQ);
                } else {
                    FrmDataCollectionChoice.this.finish();
                }
            }


            // Re-enables the grid for clicks after each reload.
            questionnairesAndGroupsMainList.setEnabled(true);

        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Pulisco il contenuto della lista dei questionari associati ad un gruppo specifico
     */
    private void clearQuestionnaireOfGroup() {
        questionnairesSubList.removeAllViewsInLayout();
    }

    private void loadQuestionnaireOfGroup() {

        // Rebuilds the grid for the selected group only. Enabled apps in listOfIdqOfSelectedGroup
        // with a nonzero dashboard order are sorted like the main grid.
        clearQuestionnaireOfGroup();

        QuestionnaireAndGroupIconArrayAdapter listQAdapter = new QuestionnaireAndGroupIconArrayAdapter(this, R.layout.row_data_collection_choice);
        AppDb.getInstance().getDAOFactory().getDAOTabGenDef();
        AExtDAOQuestionnaires daoQ = AppDb.getInstance().getDAOFactory().getDAOQuestionnaires();
        AExtDAOQuestionnairesDrafts daoQuestionnairesDrafts = AppDb.getInstance().getDAOFactory().getDAOQuestionnairesDrafts();

        try {
            // Mi faccio restituire i q abilitati
            ArrayList<AExtQuestionnaire> aTabGenDefList = (ArrayList) daoQ.getEnabledQuestionnaire(true);

            // Ordering
            List<OrderedAExtQuestionnaire> list = new ArrayList<OrderedAExtQuestionnaire>();
            for (AExtQuestionnaire q : aTabGenDefList) {


                // An app listed in the group but disabled is left out. An app with dashboard order
                // 0 is also left out, although the group row's label still lists it.
                if (listOfIdqOfSelectedGroup.contains(q.getIdq())) {

                    QuestionnaireExt qExt = q.getQuestionnaireExt();
                    if (qExt != null) {


                        int appDashboardOrder = qExt.getAppDashboardOrder();
                        if (appDashboardOrder != 0) {
                            list.add(new OrderedAExtQuestionnaire(q, appDashboardOrder));
                        }

                    }
                }

            }
            // Ordino per appDashboardOrder
            Collections.sort(list);

            for (OrderedAExtQuestionnaire oq : list) {

                // get counter
                int tgRecordCount = getCounterFromTabGen(oq.getQuestionnaire().getIdq());
                // Counts are read per row here as in the main grid, so the badge and the drafts
                // line match between the two pages.
                int draftCount = daoQuestionnairesDrafts.getCountOfQuestionnaire(oq.getQuestionnaire().getIdq());

                // Add
                listQAdapter.add(new QuestionnaireOrGroupArrayItem(oq.getQuestionnaire(), tgRecordCount, draftCount));
            }

            // Uses this activity as click listener, so a tap here goes through onItemClick like a
            // main-grid tap.
            questionnairesSubList.setAdapter(listQAdapter);
            questionnairesSubList.setOnItemClickListener(this);
            questionnairesSubList.setEnabled(true);

        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * The forced idq is read and then reset to -1 before any start, so a forced reopen is tried
     * only once. The first enabled app that matches either rule is started once AppStatus is free.
     * If startDataCollection refuses, the busy state taken for it is released. A successful start
     * also zeroes lastquestionnaire, so auto-reopen does not repeat on the next resume.
     */
    private void reopenLastQuestionnaireIfNecessary() {

        // Per prima cosa mi prendo l'idq dell'ultimo q aperto
        int lastQuestionnaireOpenedIdq = AppConfig.getInstance().getIntValue("lastquestionnaire");

        // Mentre in questa variabile quello che devo aprire
        int forceReopenQuestionnaireIdq = App.getInstance().getForceReopenQuestionnaireIdq();

        // Resetto
        App.getInstance().setForceReopenQuestionnaireIdq(-1);

        try {
            AExtDAOQuestionnaires daoQ = AppDb.getInstance().getDAOFactory().getDAOQuestionnaires();
            ArrayList<AExtQuestionnaire> aTabGenDefList = (ArrayList) daoQ.getEnabledQuestionnaire(true);

            // A single app's error is logged and the loop moves on to the next app.
            for (final AExtQuestionnaire q : aTabGenDefList) {
                try {

                    if (q.getQuestionnaireExt() != null) {

                        // Controllo se
                        // 1) Autoreopen ON + idq ultimo questionario aperto
                        // 2) idq del questionario da riaprire forzatamente
                        if ((q.getQuestionnaireExt().isAutoReopen() && q.getIdq() == lastQuestionnaireOpenedIdq)
                                || q.getIdq() == forceReopenQuestionnaireIdq) {
                            AppStatus.runOnMainThreadWhenFreeAndSetBusy(
                                    () -> { if (!startDataCollection(null, q)) AppStatus.release("FrmDataCollectionChoice.reopenLastQuestionnaireIfNecessary"); },
                                    "FrmDataCollectionChoice.reopenLastQuestionnaireIfNecessary"
                            );
                            // Stops after the first match, so at most one app is reopened.
                            return;
                        }
                    }
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    private int getCounterFromTabGen(final int idq) {
        // Delegates to the questionnaire DAO's record counter; the adapter shows the value as a
        // badge when it is 0 or more.
        return AppDb.getInstance().getDAOFactory().getDAOQuestionnaires().getRecordCounter(idq);
    }

    private void startDataCollectionUIDelayed(AExtQuestionnaire selectedQ) {
        startDataCollectionUIDelayed(null, selectedQ);
    }

    private void startDataCollectionUIDelayed(QuestionnaireDraft qDraft, AExtQuestionnaire selectedQ) {
        // The waiting dialog shows at once, and the start runs 200 ms later on the main thread. On
        // a failed start the dialog is dismissed here, while on success it is left to the opened
        // app.
        ProgressDialog.showWaitingDialogLoadingApp(this);

        // Avvio con un breve ritardo
        MUiThread.runOnMainThread(() -> {
            if (!startDataCollectionUI(qDraft, selectedQ))
                ProgressDialog.dismissWaitingDialog();
        }, DELAY_DATACOLLECTION_START);
    }


//============= Start Datacollection ========================= //

    private boolean startDataCollectionUI(QuestionnaireDraft qDraft, AExtQuestionnaire selectedQ) {

        Logger.d(TAG, "startDataCollectionUI");
        boolean startDone = false;
        // Holds the busy state only for a successful start, where it stays held after the return.
        // A refused start releases it at once, and a busy state makes this return false without
        // trying.
        if (AppStatus.ifFreeSetBusy("FrmDataCollectionChoice.startDataCollectionUI")) {

            startDone = startDataCollection(qDraft, selectedQ);
            if (!startDone) {
                AppStatus.release("FrmDataCollectionChoice.startDataCollectionUI");
            }

        }

        return startDone;
    }

    private boolean startDataCollection(final QuestionnaireDraft qDraft, final AExtQuestionnaire selectedQ) {

        Logger.d(TAG, "startDataCollection canStart: " + mDataCollectionCanStart);

        // False after an app has started since the last onResume, which blocks a second start
        // before this screen resumes again.
        if (!mDataCollectionCanStart)
            return false;

        boolean startDone = false;
        try {
            boolean startDataCollection = true;

            // Controllo GPS per apertura questionario
            QuestionnaireExt qExt = selectedQ.getQuestionnaireExt();
            if (qExt != null) {
                if (qExt.isGPSAntennaOnRequiredToOpen()) {

                    AppLocation appLocation = AppLocation.getInstance();

                    // An app whose extension requires the GPS provider will not open while device
                    // GPS is off. The user gets a toast and the waiting dialog is dismissed.
                    if (!appLocation.isDeviceLocationEnabled("gps")) {
                        startDataCollection = false;
                    }
                }
            }

            // ===================================================================
            //------- Avvio intero questionario --------//
            if (startDataCollection) {
                AppDataCollection appDataCollection = AppDataCollection.getInstance();
                // A draft resumes through startDraftDataCollection. Only a new collection also
                // starts the script side for a new run.
                if (qDraft != null) {
                    appDataCollection.startDraftDataCollection(qDraft);
                } else {
                    appDataCollection.startNewDataCollection(selectedQ.getIdq());
                    AppDataCollectionScript.getInstance().startNewDataCollection();
                }

                // Stop start - reset in the resume
                mDataCollectionCanStart = false;
                // Start is disabled before the form opens, so a second tap or a pending reopen
                // cannot start another app until onResume enables it.
                startDone = true;

                // Resetto il questionario da forzare dal primo giro poi non serve più
                App.getInstance().setForceReopenQuestionnaireIdq(0);
                // Both the forced idq and the last opened app are zeroed, so
                // reopenLastQuestionnaireIfNecessary finds no match until they are set again.
                AppConfig.getInstance().setValue("lastquestionnaire", 0);

                // Apro il questionario
                showForm(FrmMdcApp.class);
                return true;


            } else {
                if (!startDataCollection)
                    showToast(getString(R.string.msgLocationEnableErrror));
                ProgressDialog.dismissWaitingDialog();
            }
        } catch (Exception e) {
            Logger.e(e);
            // Any exception is logged and closes the waiting dialog, and the method returns false
            // so callers release the busy state.
            ProgressDialog.dismissWaitingDialog();
        }

        return startDone;
    }

//============= Back and exit actions ======================== //

    /**
     * Gestisce il ritorno al layout precedente o l'uscita dall'app
     */
    private void backOrExitActionPerformed() {

        // From a group page with a selection, back returns to the main grid and shows the bottom
        // message again. On the main grid it finishes the screen, first asking when
        // guicustomshowexitmessage is set, with the configured text or the default when that text
        // is empty.
        if (flip.getDisplayedChild() == FrmDataCollectionChoice.APPS_PAGE_INDEX && listOfIdqOfSelectedGroup.size() > 0) {
            // Ritorna al menu padre
            Animation strangeAnimation = AnimationFactory.inFromLeftAnimation(180, null);
            flip.setAnimation(strangeAnimation);
            flip.setDisplayedChild(GROUPS_PAGE_INDEX);
            setBottomMessage();
        } else if (AppConfig.getInstance().getBooleanValue("guicustomshowexitmessage")) {
            String defaultMsg = getString(R.string.exitDialog);
            String customMsg = AppConfig.getInstance().getStringValue("guicustomexitmessage");
            showDialog((customMsg.length() > 0) ? customMsg : defaultMsg, getString(R.string.yes), getString(R.string.no), new MessageDialog.DialogCallback() {
                @Override
                public void onPositiveButton(String inputValue) {
                    FrmDataCollectionChoice.this.finish();
                }
            });

        } else {
            FrmDataCollectionChoice.this.finish();
        }
    }
//============= Other ======================== //

    /**
     * Shows Bozze dialog
     *
     * @param idq: Id Questionnaire
     */
    private void showBozzeDialog(int idq) {
        // Picking a draft reloads its questionnaire by the draft's idq and starts it through the
        // same delayed path as a grid tap. A lookup error is only logged.
        QuestionnaireDraftsPickerDialog dialog = new QuestionnaireDraftsPickerDialog(this, idq, new QuestionnaireDraftsPickerDialogCallback() {
            @Override
            public void onDraftSelected(QuestionnaireDraft qDraft) {
                try {
                    AExtDAOQuestionnaires daoQuestionnaires = AppDb.getInstance().getDAOFactory().getDAOQuestionnaires();
                    AExtQuestionnaire questionnaire = daoQuestionnaires.getRecord(qDraft.getIdq());

                    startDataCollectionUIDelayed(qDraft, questionnaire);
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
        });
        dialog.show();
    }

//============= Adapters ====================================== //

    /**
     * Adapter della griglia che mostra le app e i gruppi di app.
     */
    private class QuestionnaireAndGroupIconArrayAdapter extends ArrayAdapter {

        /**
         * A new row is inflated for every call, using the theme A layout when
         * guicustomdashboardtheme equals A ignoring case. The theme flag is read once, when the
         * adapter is built for each load.
         */
        private LayoutInflater mInflater = null;
        private boolean mThemeAEnabled;

        public QuestionnaireAndGroupIconArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mThemeAEnabled = AppConfig.getInstance().getStringValue("guicustomdashboardtheme").equalsIgnoreCase("A");
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Each row is either an app or a group, decided by the item's type.
            QuestionnaireOrGroupArrayItem itemObj = (QuestionnaireOrGroupArrayItem) getItem(position);
            if (mThemeAEnabled) {
                v = mInflater.inflate(R.layout.row_data_collection_choice_theme_a, null);
            } else {
                v = mInflater.inflate(R.layout.row_data_collection_choice, null);
            }

            ImageView listImage = (ImageView) v.findViewById(R.id.listImage);
            TextView listValue = (TextView) v.findViewById(R.id.listValue);
            ImageView btnCard = (ImageView) v.findViewById(R.id.btnCard);

            TextView lblInfo = null;
            try {
                // findViewById returns null rather than throwing when the view is absent, so
                // lblInfo and imgGroups are null in a layout without them. The null checks below
                // handle that case.
                lblInfo = (TextView) v.findViewById(R.id.lblInfo);
            } catch (Exception e) {
            }

            ImageView imgGroups = null; // dal layout custom theme A non viene gestito
            try {
                imgGroups = (ImageView) v.findViewById(R.id.imgGroups);
            } catch (Exception e) {
            }


            // *************** Customizzazione dimensioni icone App *******************
            // if 0 non ridimensiono
            int customizationIconSize = AppConfig.getInstance().getIntValue("guicustomappiconsize");
            // A configured size in dp sets both the width and height of the icon, while 0 or less
            // keeps the layout's size.
            if (customizationIconSize > 0) {
                listImage.getLayoutParams().width = UiUtils.dipToPixel(getContext(), customizationIconSize);
                listImage.getLayoutParams().height = UiUtils.dipToPixel(getContext(), customizationIconSize);
            }
            // ******************************************************************

            // Hide button settings
            btnCard.setVisibility(View.INVISIBLE);

            // Case App
            if (itemObj.getType() == QuestionnaireOrGroupArrayItem.TYPE_QUESTIONNAIRE) {

                // Hide Groups Image for apps situation
                if (imgGroups != null) {
                    // Group-only marker, hidden on app rows.
                    imgGroups.setVisibility(View.GONE);
                }

                // Icona questionario
                if (itemObj.getQ().getQuestionnaireExt() != null) {
                    try {
                        // Check custom image
                        String qImg = itemObj.getQ().getCustomImg();
                        // The custom image takes precedence over the extension image. Undecodable
                        // data leaves the layout's default image, and other errors are logged.
                        if (qImg.isEmpty())
                            qImg = itemObj.getQ().getQuestionnaireExt().getImg();
                        byte[] bImage = Base64.decode(qImg, Base64.DEFAULT);
                        Bitmap b = BitmapFactory.decodeByteArray(bImage, 0, bImage.length);
                        if (b != null) {
                            // For example, a 32 px wide icon is scaled to 64 by 64, while a 100 px
                            // wide one is used unchanged.
                            Bitmap scaled_b = b.getWidth() < MIN_APP_ICONS_WIDTH ? Bitmap.createScaledBitmap(b, MIN_APP_ICONS_WIDTH, MIN_APP_ICONS_WIDTH, true) : b;
                            listImage.setImageBitmap(scaled_b);
                        }

                    } catch (Exception e) {
                        Logger.e(e);
                    }
                }

                // Set text
                listValue.setText(Html.fromHtml(itemObj.getQ().getHtmlDesc()));

                // Set counter
                int tgRecordCount = itemObj.getTgRecordCount();

                if (!mThemeAEnabled) {
                    // The badge is drawn only outside theme A, and only for a count of 0 or more.
                    if (tgRecordCount >= 0) {
                        BadgeView badge = new BadgeView(getContext(), listImage);
                        badge.setBadgePosition(1);
                        badge.setText(String.valueOf(tgRecordCount));
                        badge.show();
                    }
                }

                // Add info
                String info = "";
                // Each part is added only when its time text is non-empty. With only a sync time,
                // the text starts with a newline.
                if (itemObj.getQ().getFormattedLastAccessTime().length() > 0)
                    info = getString(R.string.lblAppLastAccess) + " " + itemObj.getQ().getFormattedLastAccessTime();

                if (itemObj.getQ().getFormattedLastSyncTime().length() > 0)
                    info = info + "\n" + getString(R.string.lblAppLastSync) + " " + itemObj.getQ().getFormattedLastSyncTime();


                if (itemObj.getQ().getQuestionnaireExt() != null) {
                    if (itemObj.getQ().getQuestionnaireExt().isSaveAsDraftEnabled()) {

                        // The drafts line shows even when the count is 0, as long as the app
                        // allows drafts.
                        int draftCount = itemObj.getDraftCount();
                        info = info + "\n" + getString(R.string.lbldrafts) + " " + draftCount;
                    }
                }

                if (lblInfo != null) {
                    lblInfo.setText(info);
                }

                /* ----------------------------
                 * Operation: local copy, draft save (Bozze)
                 * --------------------------- */
                final int clickedIdq = itemObj.getQ().getIdq();

                // The card button stays invisible unless the app keeps local copies or allows
                // drafts. The popup then lists the drafts picker, the history picker, or both, for
                // this row's idq.
                boolean showBozze = false;
                boolean showStorico = false;
                // Storico
                if (itemObj.getQ().getQuestionnaireExt() != null && itemObj.getQ().getQuestionnaireExt().isSaveLocalCopy()) {
                    showStorico = true;
                }
                // Bozze
                if (itemObj.getQ().getQuestionnaireExt() != null && itemObj.getQ().getQuestionnaireExt().isSaveAsDraftEnabled()) {
                    showBozze = true;
                }

                // Only if needed, show Bozze and Storico buttons
                if (showStorico || showBozze) {

                    // Setup menu
                    final PopupMenu ppm = new PopupMenu(getContext(), btnCard);

                    // The drafts entry opens showBozzeDialog, which leads to
                    // startDataCollectionUIDelayed with the chosen draft.
                    if (showBozze) {
                        ppm.getMenu().add(getString(R.string.lblShowBozze)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                showBozzeDialog(clickedIdq);
                                return false;
                            }
                        });

                    }
                    if (showStorico) {
                        ppm.getMenu().add(getString(R.string.lblShowStorico)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                new LocalCopiesHistoryPickerDialog(QuestionnaireAndGroupIconArrayAdapter.this.getContext(), clickedIdq).show();
                                return false;
                            }
                        });
                    }
                    // Setup button
                    btnCard.setVisibility(View.VISIBLE);
                    // The popup is built with the row, so each row's button shows menu entries for
                    // that row's app.
                    btnCard.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View arg0) {
                            ppm.show();
                        }
                    });
                }

            } else if (itemObj.getType() == QuestionnaireOrGroupArrayItem.TYPE_GROUP) {

                if (imgGroups != null) {
                    imgGroups.setVisibility(View.VISIBLE);
                }
                // Group images are decoded without a try block, unlike app images. A bitmap that
                // cannot be decoded leaves the default image, and narrow icons are scaled the same
                // way as app icons.
                byte[] bImage = Base64.decode(itemObj.getQuestionnaireGroup().getImg(), Base64.DEFAULT);
                Bitmap b = BitmapFactory.decodeByteArray(bImage, 0, bImage.length);
                if (b != null) {
                    Bitmap scaled_b = b.getWidth() < MIN_APP_ICONS_WIDTH ? Bitmap.createScaledBitmap(b, MIN_APP_ICONS_WIDTH, MIN_APP_ICONS_WIDTH, true) : b;
                    listImage.setImageBitmap(scaled_b);
                }
                listValue.setText(itemObj.getQuestionnaireGroup().getDescrizione());
                // Lists each enabled app of the group on its own indented line after the
                // group-content label.
                String lblApp = "" + FrmDataCollectionChoice.this.getResources().getString(R.string.lblGroupContent);
                for (AExtQuestionnaire q : itemObj.getQuestionnairesOfGroup()) {
                    lblApp += "\n\t\t" + q.getNormalizedDesc();
                }
                if (lblInfo != null)
                    lblInfo.setText(lblApp);

            }
            return v;
        }
    }

    /**
     * Contiene il gruppo di questionari o il questionario in base al type.
     */
    private class QuestionnaireOrGroupArrayItem {

        private AExtQuestionnaire q = null;
        private int tgRecordCount = 0, draftCount = 0;

        private QuestionnairesGroups qGroup = null;
        private ArrayList<AExtQuestionnaire> listOfQuestionnairesOfGroup = null;

        /**
         * TYPE_GROUP or TYPE_QUESTIONNAIRE, set by the constructor used. Only that constructor's
         * fields are filled, and the others stay null or 0.
         */
        private int type = 0;

        public static final int TYPE_GROUP = 1;
        public static final int TYPE_QUESTIONNAIRE = 2;

        public QuestionnaireOrGroupArrayItem(AExtQuestionnaire q, int tgRecordCount, int draftCount) {
            this.q = q;
            this.tgRecordCount = tgRecordCount;
            this.draftCount = draftCount;
            this.type = TYPE_QUESTIONNAIRE;
        }

        public QuestionnaireOrGroupArrayItem(QuestionnairesGroups qGroup, ArrayList<AExtQuestionnaire> listOfQuestionnairesOfGroup) {
            this.qGroup = qGroup;
            this.listOfQuestionnairesOfGroup = listOfQuestionnairesOfGroup;
            this.type = TYPE_GROUP;
        }

        public int getType() {
            return type;
        }

        public AExtQuestionnaire getQ() {
            return q;
        }

        public int getTgRecordCount() {
            return tgRecordCount;
        }

        public int getDraftCount() {
            return draftCount;
        }

        public QuestionnairesGroups getQuestionnaireGroup() {
            return qGroup;
        }

        public ArrayList<AExtQuestionnaire> getQuestionnairesOfGroup() {
            return listOfQuestionnairesOfGroup;
        }
    }

    /**
     * One drawer app entry. The idq becomes the menu item id and the bitmap its icon.
     */
    private class NavigationViewApp {
        private String appName;
        private Bitmap appImg;
        private int idq;

        public NavigationViewApp(String appName, Bitmap appImg, int idq) {
            this.appName = appName;
            this.appImg = appImg;
            this.idq = idq;
        }

        public String getAppName() {
            return appName;
        }

        public Bitmap getAppImg() {
            return appImg;
        }

        public int getIdq() {
            return idq;
        }
    }

    /**
     * Wraps an app with the order used to sort either the grid or the drawer. The order is chosen
     * by the caller, dashboard or left-menu.
     */
    private class OrderedAExtQuestionnaire implements Comparable<OrderedAExtQuestionnaire> {
        private final AExtQuestionnaire mQuestionnaire;
        private final int mOrder;

        public OrderedAExtQuestionnaire(AExtQuestionnaire questionnaire, int order) {
            this.mQuestionnaire = questionnaire;
            this.mOrder = order;
        }

        public AExtQuestionnaire getQuestionnaire() {
            return mQuestionnaire;
        }

        public int getOrder() {
            return mOrder;
        }

        @Override
        public int compareTo(OrderedAExtQuestionnaire another) {
            // Builds a sort key: the order as a zero-padded ten-character number, a dash, then the
            // lower-cased description passed through getStringEndFill with width 100. Orders 3 and
            // 12 give "0000000003" and "0000000012", so 3 sorts first, whereas plain text would
            // put 12 first. Equal orders fall back to the description, so ties sort by name.
            String thisKey = String.format("%010d", this.getOrder()) + "-" + StringUtils.getStringEndFill(this.getQuestionnaire().getNormalizedDesc().toLowerCase(), 100);
            String anotherKey = String.format("%010d", another.getOrder()) + "-" + StringUtils.getStringEndFill(another.getQuestionnaire().getNormalizedDesc().toLowerCase(), 100);
            return thisKey.compareTo(anotherKey);
        }
    }
}
