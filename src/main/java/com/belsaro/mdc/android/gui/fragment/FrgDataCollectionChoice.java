/*
 * Drives the main screen of the hosting data-collection activity. It builds an app bar of
 * questionnaire buttons, a side-menu list and launcher shortcuts from the enabled questionnaires,
 * and switches the running collection when one is picked. Opening a questionnaire flows from
 * asyncShowAppUI or refreshAll into showApp, which resolves a usable idq with checkIdq and may ask
 * the script's exitApp hook first. showAppLoadApp then saves or drops drafts, starts the
 * collection and asks the activity to redraw. Sync requests go through startSync, whose callbacks
 * call the script's endSyncCallback and then refresh, report or release. AppStatus is a shared
 * busy flag that most entry points take before acting and that the failure and refusal paths shown
 * here release.
 */
package com.belsaro.mdc.android.gui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.gui.widget.badge.BadgeView;
import com.belsaro.android.lib.util.BitmapUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppStatus;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.app.callback.syncprocess.LoginCallback;
import com.belsaro.mdc.android.app.callback.syncprocess.SyncDataCallback;
import com.belsaro.mdc.android.gui.FrmConfig;
import com.belsaro.mdc.android.gui.FrmIntro;
import com.belsaro.mdc.android.gui.FrmLogin;
import com.belsaro.mdc.android.gui.FrmNotificationHistory;
import com.belsaro.mdc.android.gui.FrmStartSplash;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.AboutDialog;
import com.belsaro.mdc.android.gui.dialog.ActivationDialog;
import com.belsaro.mdc.android.gui.dialog.MessageDialog;
import com.belsaro.mdc.android.gui.dialog.SyncReportDialog;
import com.belsaro.mdc.android.gui.dialog.callback.ActivationDialogCallback;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.gui.util.UiUtils;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.AExtQuestionnaire;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.model.QuestionnaireDraft;
import com.belsaro.mdc.android.model.QuestionnaireExt;
import com.belsaro.mdc.android.model.eventbus.PushNotificationEvent;
import com.belsaro.mdc.android.model.persistence.QuestionnairePersistence;
import com.belsaro.mdc.android.notification.MdcNotificationManager;
import com.belsaro.mdc.android.os.MHandler;
import com.belsaro.mdc.android.os.MUiThread;
import com.belsaro.mdc.android.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.script.util.JSUtils;
import com.belsaro.mdc.android.store.dao.AExtDAOQuestionnaires;
import com.belsaro.mdc.android.sync.SyncClient;
import com.belsaro.mdc.android.sync.model.Login;
import com.belsaro.mdc.android.sync.model.LoginExtraData;
import com.belsaro.mdc.android.util.callback.SuccessErrorCallback;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Gui => Fragment => FrgDataCollectionChoice<br>
 * <br>
 * Questa classe rappresenta il fragment principale dell'activity FrmMdcApp.<br>
 */
public class FrgDataCollectionChoice extends android.app.Fragment implements AppConfig.ParamsKeys {

    //-------------
    // Members
    //-------------
    private boolean mFirstLoadApp = false;
    /**
     * Root view inflated in onCreateView. It stays GONE unless the app bar is enabled, and
     * refreshAll makes it visible again before it shows a questionnaire.
     */
    private View mMainView = null;
    /**
     * Saved from onCreateView so that loadQuestionnaires can inflate one button layout per
     * questionnaire long after view creation.
     */
    private LayoutInflater mInflater = null;
    //
    // View AppBar
    public static final int POSITION_UNDEFINED = -1;
    /**
     * Values read from the guicustomappbarposition setting. onCreateView turns anything below
     * POSITION_UNDEFINED into POSITION_TOP, so -5 becomes 0 while -1 stays undefined.
     */
    public static final int POSITION_TOP = 0;
    public static final int POSITION_BOTTOM = 1;
    /**
     * Alpha on the 0 to 255 scale, used where no unselected color is configured: as argb(128, 0,
     * 0, 0) for unselected button text and as the alpha of greyscaled unselected icons.
     */
    public static final int APPBAR_ALPHA = 128;
    /**
     * Outer bar container, shown by loadQuestionnaires only when two or more questionnaires have a
     * visible button. The content layout below holds the buttons themselves, and its child count
     * is what existQuestionnaires tests.
     */
    private LinearLayout mLLAppBarContainer = null;
    private LinearLayout mLLAppBarContent = null;
    //
    // Visible AExtQuestionnaire
    private static class VisibleAExtQuestionnaire implements Comparable<VisibleAExtQuestionnaire> {
        /**
         * Pairs an enabled questionnaire with its app-bar order, its side-menu order and where it
         * appears. ShowType decides whether loadQuestionnaires gives the entry a visible button, a
         * side-menu item, or both. loadQuestionnaires leaves it null when one order is positive
         * and the other negative.
         */
        public enum ShowType {APP_BAR, NAV_VIEW, BOTH}
        private AExtQuestionnaire mQuestionnaire;
        private int mOrder;
        private int mNavViewOrder;
        private ShowType mShowType;
        /**
         * Orders of zero or below become Integer.MAX_VALUE so that unordered entries sort after
         * every ordered one. For example, app-bar orders 3, 0 and 1 sort as 1, 3 and then the
         * former 0.
         */
        VisibleAExtQuestionnaire(AExtQuestionnaire questionnaire, int order, int navViewOrder,
                ShowType showType){
            // The questionnaire without order is the last
            int order2 = (order <= 0) ? Integer.MAX_VALUE : order;
            int navViewOrder2 = (navViewOrder <= 0) ? Integer.MAX_VALUE : navViewOrder;
            //
            mQuestionnaire = questionnaire;
            mOrder = order2;
            mNavViewOrder = navViewOrder2;
            mShowType =showType;
        }
        public AExtQuestionnaire getQuestionnaire(){
            return mQuestionnaire;
        }
        public int getOrder(){
            return mOrder;
        }
        public int getNavViewOrder(){
            return mNavViewOrder;
        }
        public ShowType getShowType(){
            return mShowType;
        }
        /**
         * Compares by app-bar order only, so entries with equal order, such as two MAX_VALUE ones,
         * compare as equal. Collections.sort is stable, so those entries keep the DAO's order.
         */
        @Override
        public int compareTo(VisibleAExtQuestionnaire another) {
            if (getOrder()>another.getOrder()){
                return 1;
            }else if (getOrder()<another.getOrder()){
                return -1;
            }else {
                return 0;
            }
        }
    }
    //
    // AppButton
    private int mCurrentIdq = 0;
    /**
     * Views keyed by questionnaire idq, filled in loadQuestionnaires and cleared together in
     * clearQuestionnaires. updateAppButtons paints the entry whose key equals mCurrentIdq as
     * selected. mCurrentIdq, declared just above, is 0 until a questionnaire is chosen, and login
     * sets it to -1 to force a fresh pick.
     */
    private final HashMap<Integer, ImageButton> mHsIdqButton = new HashMap<>();
    private final HashMap<Integer, TextView> mHsIdqButtonText = new HashMap<>();
    private final HashMap<Integer, BadgeView> mHsIdqBadge = new HashMap<>();
    /**
     * Plain, selected and unselected variants of each questionnaire icon, made by
     * createAppButtonIcons. updateAppButtons sets copies of the last two on the buttons and copies
     * of the plain one in the side-menu entries.
     */
    private final HashMap<Integer, Bitmap> mHsQuestionnaireImg = new HashMap<>();
    private final HashMap<Integer, Bitmap> mHsQuestionnaireImgSelected = new HashMap<>();
    private final HashMap<Integer, Bitmap> mHsQuestionnaireImgUnselected = new HashMap<>();
    //
    // NavigationView
    public class NavigationViewApp implements Comparable<NavigationViewApp>{
        /**
         * Side-menu entry handed to the activity through setNavigationViewMenuItemsApp. Its order
         * is the side-menu order after the zero-or-below to MAX_VALUE mapping in
         * VisibleAExtQuestionnaire. It is an inner class, so each instance holds a reference to
         * this fragment.
         */
        private String appName;
        private Bitmap appImg;
        private int idq;
        private int order;
        public NavigationViewApp(String appName, Bitmap appImg, int idq, int order){
            this.appName = appName;
            this.appImg = appImg;
            this.idq = idq;
            this.order = order;
        }
        public String getAppName(){
            return appName;
        }
        public Bitmap getAppImg(){
            return appImg;
        }
        public int getIdq() {
            return idq;
        }
        public int getOrder() {
            return order;
        }
        public void setAppName(String appName){
            this.appName = appName;
        }
        public void setAppImg(Bitmap appImg){
            this.appImg = appImg;
        }
        public void setOrder(int order){
            this.order = order;
        }
        /**
         * Ascending by order, with ties equal. Used by Collections.sort on
         * mListOfNavigationViewApp once loadQuestionnaires has added every item.
         */
        @Override
        public int compareTo(NavigationViewApp another) {
            if (getOrder()>another.getOrder()){
                return 1;
            }else if (getOrder()<another.getOrder()){
                return -1;
            }else {
                return 0;
            }
        }
    }
    /**
     * Rebuilt from empty on each loadQuestionnaires. updateAppButtons swaps in fresh icon copies
     * and passes the whole list back to the activity.
     */
    private final ArrayList<NavigationViewApp> mListOfNavigationViewApp = new ArrayList<>();
    //
    // Shortcut
    private final ArrayList<ShortcutInfo> mListOfShortcutInfo = new ArrayList<>();
    //
    private FrmMdcApp mFrmMdcApp = null;
    //
    private boolean mAppBarEnable = false;
    /**
     * Kept so that activation() creates no second dialog while one is still showing.
     */
    private ActivationDialog mActivationDialog = null;
    //
    private static final int DELAY_REFRESH_UI = 10;
    /**
     * Delays passed to MUiThread.runOnMainThread and MHandler.sendEmptyMessageDelayed before the
     * question view refreshes or an app is shown. The line above holds the refresh delay. For
     * sendEmptyMessageDelayed the unit is milliseconds.
     */
    private static final int DELAY_SHOW_APP_UI = 10;
    //
    // Sync Params
    private int mLastSyncSentIdgrCount = 0;
    /**
     * Counts from the last successful sync, stored in startSync's onSuccess and shown by the sync
     * report dialog.
     */
    private int mLastSyncSentFileCount = 0;
    //
    private boolean mReloadApp = false;
    /**
     * Together with mReloadApp above, stops refreshAll from reopening a draft. mReloadApp is set
     * from a sync's restoredDraft flag, and this flag by login with a full sync and by
     * closeCollection. refreshAll clears both once it has used them, so each counts for one
     * refresh.
     */
    private boolean mForceReloadApp = false;
    //
    private SyncReportDialog mSyncReportDialog = null;


    //######################
    // Ovverrides Methods
    //######################

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment is not rebuilt from a saved state
        if (savedInstanceState!=null){
            // A fragment recreated from saved state draws no view and runs none of the setup
            // below: no login check, no intro, no session repair.
            return null;
        }
        //
        mInflater = inflater;
        // The host activity must be FrmMdcApp, otherwise this cast throws.
        mFrmMdcApp = (FrmMdcApp) getActivity();
        // While true, showAppLoadApp skips storing a draft of the outgoing collection, because
        // this fragment has not opened one yet. showApp sets it back to false.
        mFirstLoadApp = true;
        //
        // Enable / Disable AppBar
        mAppBarEnable = AppConfig.getInstance().getBooleanValue("guicustomenableappbar");
        //
        mMainView = inflater.inflate(R.layout.frg_colection_choice, container, false);
        //
        // Preliminary hide
        mMainView.setVisibility(View.GONE);
        //
        if (mAppBarEnable){
            // With the app bar disabled the root stays GONE, and neither the start-up checks here
            // nor the work in onResume and onPause run.
            mMainView.setVisibility(View.VISIBLE);
            //
            // AppBar view
            int appBarForceViewPosition = AppConfig.getInstance().getIntValue("guicustomappbarposition");
            // For example, a setting of -5 becomes POSITION_TOP (0). POSITION_UNDEFINED (-1) is
            // kept and matches neither branch below, so the divider lines keep their layout
            // defaults.
            if (appBarForceViewPosition < POSITION_UNDEFINED) appBarForceViewPosition = POSITION_TOP;
            //
            mLLAppBarContainer = (LinearLayout) mMainView.findViewById(R.id.llAppBarContainer);
            mLLAppBarContent = (LinearLayout) mMainView.findViewById(R.id.llAppBarContent);
            // Starting background color. applyAppBarColors sets it again whenever a color is
            // customized later.
            mLLAppBarContent.setBackgroundColor(AppGuiCustomization.getInstance().getAppBarBackgroundColor());
            //
            // For background image
            LinearLayout llAppBarContentMain = (LinearLayout) mMainView.findViewById(R.id.llAppBarContentMain);
            LinearLayout llLineTop = (LinearLayout) mMainView.findViewById(R.id.llLineTop);
            LinearLayout llLineBottom = (LinearLayout) mMainView.findViewById(R.id.llLineBottom);
            //
            if (appBarForceViewPosition == POSITION_BOTTOM){
                //
                // Only for background image
                llAppBarContentMain.setPadding(0, 0, 0, 0);
                // Bottom position shows the top divider and hides the bottom one. Top position
                // hides both.
                llLineTop.setVisibility(View.VISIBLE);
                llLineBottom.setVisibility(View.GONE);
            }
            else if (appBarForceViewPosition == POSITION_TOP){
                //
                // Only for background image
                llAppBarContentMain.setPadding(0, 0, 0, 0);
                //
                llLineTop.setVisibility(View.GONE);
                llLineBottom.setVisibility(View.GONE);
            }
            //
            // Check if is necessary to display login or activation
            checkActivateOrLogin();
            //
            // Check if the intro must be shown
            checkShowIntro();
            //
            // Check if installation was updated from V4.
            // In this case we have to create sync session token.
            checkIfClientUpdatedFromV4();
        }
        //
        return mMainView;
    }

    /**
     * Runs each time the fragment resumes with the app bar enabled. It registers for push events,
     * then either runs a pending sync-on-resume request or, if none is pending, opens a
     * questionnaire requested from outside the app. Finally it logs out a logged-in user whose
     * session token is gone.
     */
    @Override
    public void onResume() {
        super.onResume();
        //
        if (mAppBarEnable) {
            AppConfig appConfig = AppConfig.getInstance();
            boolean syncRequired = appConfig.getBooleanValue("synconresume");
            //
            // Register EventBus
            if (!EventBus.getDefault().isRegistered(this)) {
                // Guarded because EventBus throws when the same subscriber registers twice, and
                // onResume runs on every return to the screen.
                EventBus.getDefault().register(this);
            }
            //
            // Sync when returning to the home only if required
            //
            if (syncRequired){
                // Queued until AppStatus is free, and takes it. The synconresume setting is
                // cleared only when the task actually runs, so a request stays pending until then.
                AppStatus.runOnMainThreadWhenFreeAndSetBusy(()->{
                    startSync("onResume(syncRequired) ", SyncClient.SyncType.SYNC_DATA, true);
                    appConfig.setValue("synconresume", false);
                }, FrgDataCollectionChoice.class.getSimpleName().concat(".").concat("onResume"));
            }
            //
            // Check if if we have to show a form given an external questionnaire identifier.
            else if (!existQuestionnaires()){
                // existQuestionnaires is true when the bar holds no buttons, and only then is the
                // external idq consumed here. It is reset before the show so it is used once.
                // asyncShowAppUI runs the exit hook and is dropped if AppStatus is busy.
                App app = App.getInstance();
                int idqSelected = app.getExternalIdq();
                if (idqSelected > 0){
                    app.resetExternalIdq();
                    asyncShowAppUI(idqSelected);
                }
            }
            //
            checkSession();
        }
    }

    /**
     * Unregisters whenever the app bar is enabled, pairing with the registration in onResume.
     */
    @Override
    public void onPause() {
        // Unregister EventBus
        if (mAppBarEnable) {
                EventBus.getDefault().unregister(this);
        }
        super.onPause();
    }


    //######################
    // Event Bus
    //######################

    @Subscribe
    public void onPushNotificationEvent(PushNotificationEvent event) {

        // get notification message params
        int appbarIdq = -1;
        // A null event or message leaves these defaults: no idq, no sync, no refresh. A positive
        // appbar idq is only parked in notificationappbaridqrequired. refreshAll consumes it later
        // and opens that questionnaire entered and without its draft.
        boolean sync = false;
        boolean refreshUi = false;

        if (event!=null && event.getMessage()!=null){
            appbarIdq = event.getMessage().getAppbarIdq();
            sync = event.getMessage().isSync();
            refreshUi = event.getMessage().isRefreshUi();
        }

        if (appbarIdq > 0) {
            AppConfig appConfig = AppConfig.getInstance();
            appConfig.setValue("notificationappbaridqrequired", appbarIdq);
        }

        // Sync takes precedence: when both flags are set only the sync runs. Its success callback
        // may then reload the UI through refreshAfterSync.
        if(sync){
            AppStatus.runOnMainThreadWhenFreeAndSetBusy(()->{
                startSync("onPushNotificationEvent", SyncClient.SyncType.SYNC_DATA, true);
            }, FrgDataCollectionChoice.class.getSimpleName().concat(".").concat("onPushNotificationEvent"));
        }
        else if(refreshUi){
            // refreshAllUI gives up and dismisses the waiting dialog when AppStatus is busy, so a
            // refresh push received during a sync does nothing.
            refreshAllUI(false);
        }
    }



    //######################
    // Private Methods
    //######################

    private void refreshQuestion(final boolean enterApp){
        // Rebuilds the activity's question view on the main thread after DELAY_REFRESH_UI and logs
        // the time from scheduling to completion. Exceptions from init are logged and not
        // rethrown.
        final long ts = System.currentTimeMillis();
        MUiThread.runOnMainThread(()->{
            try {
                mFrmMdcApp.init(enterApp);
                Logger.d("FrgDataCollectionChoice.refreshQuestion timespent: "+(System.currentTimeMillis() - ts));
            } catch (Exception e) {
                Logger.e(e);
            }
        }, DELAY_REFRESH_UI);
    }

    /**
     * Finishes the host activity through the main thread, so the activation cancel handler and the
     * login result can both call it.
     */
    private void finish(){
        MUiThread.runOnMainThread(()->{
            mFrmMdcApp.finish();
        });
    }

    /**
     * Does nothing unless guicustomshowsyncreport is set. A report dialog left open is dismissed
     * first, so only one is ever on screen. A successful sync shows the sent group and file counts
     * from the last onSuccess, and a failed one shows a plain message.
     */
    private void showSyncReportIfNecessary(final boolean done) {
        boolean showSyncReport = AppConfig.getInstance().getBooleanValue("guicustomshowsyncreport");
        if (showSyncReport) {
            MUiThread.runOnMainThread(() -> {
                // dismiss dialog if opened
                if (mSyncReportDialog != null) {
                    mSyncReportDialog.dismiss();
                }
                // create and show the dialog
                if (done)
                {
                    mSyncReportDialog = new SyncReportDialog(mFrmMdcApp, mLastSyncSentIdgrCount, mLastSyncSentFileCount);
                    mSyncReportDialog.show();
                }
                else
                {
                    mFrmMdcApp.showDialog(getString(R.string.msgSyncEndNoOk), getString(R.string.ok));
                }
            });
        }
    }

    /**
     * Shows a dialog that cannot be cancelled and whose only button closes every activity, so back
     * or outside touches cannot leave the user in the app after a restart is required.
     */
    private void restartAppRequired(){

        MUiThread.runOnMainThread(()->{

            CustomDialogBuilder builder = new CustomDialogBuilder(mFrmMdcApp);
            builder.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
            builder.setTitle(getString(R.string.appName));
            builder.setContent(getString(R.string.msgConfRestart));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                mFrmMdcApp.closeAllActivities();
            });
            builder.show();
        }, 10);
    }

    /**
     * Routes start-up according to AppLogin: the activation dialog, the login form, or straight to
     * a UI refresh that enters the app. The login path refreshes from its result handler instead.
     */
    private void checkActivateOrLogin(){

        AppLogin.ActivationOrLoginRequired type = AppLogin.getInstance().checkActivationOrLoginRequired();

        switch (type)
        {
            case ACTIVATION:
                activation();
                break;

            case LOGIN:
                login();
                break;

            case NONE:
                refreshAllUI(true);
                break;

        }
    }

    /**
     *  <b>Method:</b><br>
     *  Method to check if the intro must be shown<br><br>
     */
    private void checkShowIntro(){
        // The intro opens only when hideintro is false and the introspecs string has non-blank
        // text. Any exception is swallowed so start-up continues without the intro.
        try {
            if (!AppConfig.getInstance().getBooleanValue("hideintro") &&
                !StringUtils.trim(getString(R.string.introspecs)).isEmpty())
            {
                startActivity(new Intent(mFrmMdcApp, FrmIntro.class));
            }
        }catch (Exception ignored){}
    }
    /*
     * SESSION_TOKEN
     *
     * Se non esiste un session token ma e' memorizzata una password, viene eseguito
     * un login per ottenere la sessione. In caso di errore viene mostrato un messaggio
     * e l'app viene chiusa.
     */
    private boolean checkIfClientUpdatedFromV4(){

        // Returns true only when a login was started. It acts only when no session token exists
        // and a stored password other than "" or "-" is present. A successful login overwrites the
        // password with "-", so the next start skips this branch.
        boolean result = false;
        AppSyncProcess appSyncProcess = AppSyncProcess.getInstance();

        if (!appSyncProcess.sessionTokenExists()){

            final AppLogin appLogin = AppLogin.getInstance();
            final AppLogin.UserParams userParams = appLogin.getUserParams();

            if (!userParams.getServerPwd().equals("") && !userParams.getServerPwd().equals("-")) {

                result = true;
                // The waiting dialog is dismissed in both callbacks below.
                ProgressDialog.showWaitingDialog(mFrmMdcApp);

                appSyncProcess.login(userParams.getServerUser(), userParams.getServerPwd(), appLogin.getLoginMethod(),
                        appLogin.isRememberMe(), new LoginCallback(){

                    @Override
                    public void onFailure(String errorMessage, String localizedMessage, LoginExtraData loginExtraData) {
                        // Without a session the app cannot go on, so the message's OK button
                        // closes every activity.
                        ProgressDialog.dismissWaitingDialog();
                        mFrmMdcApp.showDialog(getString(R.string.msgSessionProblemAfterUpdateFromV4), getString(R.string.ok), new MessageDialog.DialogCallback() {
                            @Override
                            public void onPositiveButton(String result) {
                                mFrmMdcApp.closeAllActivities();
                            }
                        });
                    }

                    // Keeps the user name but replaces the password with "-", the same marker the
                    // check above treats as having no password.
                    @Override
                    public void onSuccess(Login login) {

                        // The stored password is replaced with "-"
                        appLogin.setUserParams(userParams.getServerUser(), "-");

                        ProgressDialog.dismissWaitingDialog();
                    }
                });
            }
        }
        return result;
    }

    //##################################
    // Check Session
    //##################################
    private boolean checkSession(){
    	
        // Returns false and logs out, which also opens the login form, when AppLogin reports a
        // logged user but no session token is stored. Otherwise it returns true and changes
        // nothing.
        boolean result = true;
        AppLogin appLogin = AppLogin.getInstance();
        AppSyncProcess appSyncProcess = AppSyncProcess.getInstance();
        
        if (appLogin.isLogged() && !appSyncProcess.sessionTokenExists()) {

            logout();
            result = false;
        }
        return result;
    }


    //##################################
    // Login / Logout / Activation / Reset pws
    //##################################

    private void activation(){

        // A new dialog is built only when none exists or the last one is no longer showing, so
        // repeated start-up checks do not stack dialogs.
        if (mActivationDialog==null || !mActivationDialog.isShowing()){
            mActivationDialog = new ActivationDialog(mFrmMdcApp);
            mActivationDialog.setActivationDialogListener(new ActivationDialogCallback() {
                @Override
                public void onActivated() {
                }

                @Override
                public void onCancel() {
                    // Cancelling activation finishes the activity. A successful activation does
                    // nothing here.
                    finish();
                }
            });
            mActivationDialog.show();
        }
    }

    public void login(){
        // Opens FrmLogin and handles its result. With RESULT_OK, a failed login finishes the
        // activity and a successful one refreshes the UI, entering the app. If a full sync was
        // requested, mCurrentIdq is set to -1 so loadQuestionnaires picks the first questionnaire
        // again, and mForceReloadApp blocks the draft. Other result codes do nothing.
        mFrmMdcApp.showForm(FrmLogin.class, 0, null, true, false,
                (requestCode, resultCode, data) -> {
                    if (resultCode==Activity.RESULT_OK){
                        Bundle result = data.getExtras();
                        boolean loggedIn = result.getBoolean("keyreturnloggedin");
                        boolean syncAllData = result.getBoolean("keyreturnsyncalldata");
                        if (loggedIn){
                            if (syncAllData){
                                mCurrentIdq = -1;
                                mForceReloadApp = true;
                            }
                            refreshAllUI(true);
                        }
                        else{
                            finish();
                        }
                    }
                });
    }

    /**
     * Logs out and then shows the login form.
     */
    public void logout(){
        logout(true);
    }

    /**
     * AppLogin is logged out and the bar, the idq maps and the activity's app state are cleared
     * before the login form opens, so the next user sees nothing of the old one.
     */
    public void logout(boolean login){
        AppLogin.getInstance().logout();
        clearQuestionnaires();
        // Login
        if (login){
            login();
        }
    }

    /**
     * If answer groups are still stored, the user confirms and a data sync runs first, and logout
     * happens from the sync's success callback. On a sync error, or if startSyncUI cannot take
     * AppStatus, the user stays logged in. With no stored records, a yes/no confirmation leads
     * straight to logout.
     */
    private void confirmLogout(){

        if (AppDb.getInstance().getDAOFactory().getDAOAnswersGroups().getRecordCount() > 0 ){
        //
            String msgLogout = getString(R.string.msgLogoutExistDataConfirm);
            mFrmMdcApp.showDialog(msgLogout, getString(R.string.yes), getString(R.string.no), new MessageDialog.DialogCallback() {
                @Override
                public void onPositiveButton(String result) {
                    startSyncUI("FrgDataCollectionChoice.confirmLogout", SyncClient.SyncType.SYNC_DATA, new SuccessErrorCallback() {
                        @Override
                        public void onSuccess() {
                            logout();
                        }

                        @Override
                        public void onError(String errorMessage) {

                        }
                    });
                }
            });
        }
        else {
            String msgLogout = getString(R.string.msgLogoutConfirm);
            mFrmMdcApp.showDialog(msgLogout, getString(R.string.yes), getString(R.string.no), new MessageDialog.DialogCallback() {
                @Override
                public void onPositiveButton(String result) {
                    logout();
                }
            });
        }
    }

    //##################################
    // Manage Questionnaire Draft
    //##################################

    /**
     * @param idq Identificativo del questionario
     * @return null se non è presente una bozza
     */
    private QuestionnaireDraft getSwitchAppDraft(int idq) throws Exception {

        // Looks up the draft record for this idq, then proves its file can be opened. A missing or
        // unreadable file makes the method return null as if there were no draft, so
        // startDraftDataCollection never receives a draft without a file. DAO exceptions reach the
        // caller.
        QuestionnaireDraft questionnaireDraft = AppDb.getInstance().getDAOFactory().getDAOQuestionnairesDrafts()
                .getRecord(-9999, idq);
        // Check draft file existence
        if (questionnaireDraft!=null){
            String draftFileName = questionnaireDraft.getDraftFileName();
            FileInputStream fin = null;
            try {
                App app = App.getInstance();
                // Opened only to test that the file exists, and closed at once.
                fin = app.openFileInput(draftFileName);
                fin.close();
            } catch (Exception e) {
                questionnaireDraft = null;
                Logger.d("WARNING!! - FrgDataCollectionChoice.getSwitchAppDraft(), draft not exist: " + idq + " file name: " + draftFileName);
            }
        }
        //
        return questionnaireDraft;
    }
    //
    // Refresh Method
    //
    public void refreshAfterSync(boolean syncSendDataOnly){
        // True comes only from a media-only sync in startSync. There the UI is left as is,
        // AppStatus is released and the waiting dialog is dismissed with 500 passed as its delay.
        // Any other sync reloads everything while AppStatus is still held.
        if (syncSendDataOnly==true){
            AppStatus.release("FrgDataCollectionChoice.refreshAfterSync syncSendDataOnly=true, syncSuccess=false");
            ProgressDialog.dismissWaitingDialog(500);
        }
        else{
            refreshAll(false);
        }
    }
    /**
     * Shows a waiting dialog. After DELAY_REFRESH_UI it rebuilds the bar and opens mCurrentIdq on
     * the main thread without running the exit hook. It takes no AppStatus itself: refreshAllUI
     * takes it before calling, and refreshAfterSync calls it while a sync holds the flag.
     */
    private void refreshAll(final boolean enterApp){
        ProgressDialog.showWaitingDialogMessage(mFrmMdcApp);
        MUiThread.runOnMainThread(()->{
            //
            boolean enterAppValue = enterApp;
            //
            // Create App buttons
            loadQuestionnaires();
            //
            // Apri Questionario
            boolean reopenDraft = !mReloadApp && !mForceReloadApp;
            //
            // App required by a notification
            final AppConfig appConfig = AppConfig.getInstance();
            // For example, a push carrying idq 7 leaves 7 here. The setting is reset to 0 so it is
            // used once, and questionnaire 7 becomes current and is entered without its draft.
            int notificationAppBarIdqRequired = appConfig.getIntValue("notificationappbaridqrequired", 0);
            if (notificationAppBarIdqRequired > 0) {
                appConfig.setValue("notificationappbaridqrequired", 0);
                mCurrentIdq = notificationAppBarIdqRequired;
                enterAppValue = true;
                reopenDraft = false;
            }
            //
            // Make visible the main view
            mMainView.setVisibility(View.VISIBLE);
            // With existApp false, showApp loads directly and the script's exitApp hook is not
            // asked.
            showApp(mCurrentIdq, reopenDraft, enterAppValue, false);
            //
            mReloadApp = false;
            mForceReloadApp = false;
        }, DELAY_REFRESH_UI);
    }
    /**
     * Takes AppStatus or gives up and dismisses any waiting dialog, so a refresh never overlaps a
     * sync or another refresh.
     */
    private void refreshAllUI(final boolean enterApp){

        if(!AppStatus.ifFreeSetBusy("FrgDataCollectionChoice.refreshAllUI")){
            ProgressDialog.dismissWaitingDialog();
            return;
        }
        //
        refreshAll(enterApp);

    }
    //
    // Show App Method
    //
    /**
     * Method used for start from app button (AppBar) or return from sync
     * @param idq the questionnaire identifier
     */
    public void asyncShowAppUI(int idq){
        // waitingFree is false, so a click while AppStatus is busy is dropped rather than queued.
        asyncShowAppUI(idq, false);
    }
    /**
     * Shows the loading dialog at once and defers showAppUI by DELAY_SHOW_APP_UI through a handler
     * message. That call always reopens a draft, enters the app and runs the exit hook.
     */
    public void asyncShowAppUI(final int idq, final boolean waitingFree){
        ProgressDialog.showWaitingDialogLoadingApp(mFrmMdcApp);
        new MHandler() {
            @Override
            public void handleMessage(Message msg) {
                FrgDataCollectionChoice.this.showAppUI(idq, true, true, true, waitingFree);
            }
        }.sendEmptyMessageDelayed(0, DELAY_SHOW_APP_UI);
    }
    /**
     * With waitingFree, the show is queued until AppStatus is free and then takes it. Without it,
     * the flag is taken now, or the request is dropped and the dialog dismissed. In both cases
     * showApp runs while holding AppStatus.
     */
    private void showAppUI(final int idq, final boolean reopenDraft, final boolean enterApp, final boolean existApp,
            boolean waitingFree){
        if (waitingFree){
            AppStatus.runOnMainThreadWhenFreeAndSetBusy((()->{
                showApp(idq, reopenDraft, enterApp, existApp);
            }), FrgDataCollectionChoice.class.getSimpleName().concat(".").concat("showAppUI"));
        }
        else{
            if(!AppStatus.ifFreeSetBusy("FrgDataCollectionChoice.showAppUI")){
                ProgressDialog.dismissWaitingDialog();
                return;
            }
            //
            showApp(idq, reopenDraft, enterApp, existApp);
        }
    }
    /**
     * Picks the questionnaire to open, in order: the requested idq if its record exists and is
     * enabled, then guicustomforcefirstidq if positive, existing and enabled, then a fallback from
     * the enabled list. Otherwise it returns -1. For example: 12 disabled, no forced idq, and a
     * list A(tab 2), B(tab 0, menu 1), C(tab 1). The fallback returns C.
     */
    private int checkIdq(int idq){

        AppConfig appConfig = AppConfig.getInstance();
        int idqForce = appConfig.getIntValue("guicustomforcefirstidq");
        boolean idqFound = false;
        int idqFoundResult = -1;
        AExtDAOQuestionnaires daoQuestionnaires = AppDb.getInstance().getDAOFactory().getDAOQuestionnaires();
        //
        // Verify if the passed idq exist. If not, try to use the forced first idq.
        // If again not found, try to use the FAB idq, then the NavigationView idq.
        //
        try {
            AExtQuestionnaire questionnaire = daoQuestionnaires.getRecord(idq);
            if (questionnaire!=null && questionnaire.isEnabled()){
                idqFoundResult = idq;
                idqFound = true;
            }
        } catch (Exception e) {
            Logger.d("FrgDataCollectionChoice.checkIdq idq "+idq+" not found");
        }
        //
        // Try to use a preconfigured value
        if (!idqFound && idqForce>0){
            try {
                AExtQuestionnaire questionnaire = daoQuestionnaires.getRecord(idqForce);
                if (questionnaire!=null && questionnaire.isEnabled()){
                    idqFoundResult = idqForce;
                    idqFound =true;
                }
            } catch (Exception e) {
                Logger.d("FrgDataCollectionChoice.checkIdq using force "+idq+" not found");
            }
        }
        //
        // Try to search a first Idq to use with FAB or NavigationView
        if (!idqFound) {
            try {
                // Entries without a QuestionnaireExt are skipped. Later matches overwrite earlier
                // ones, so the last entry with an app-bar order wins, and the side-menu pick is
                // used only when no entry has an app-bar order.
                List<AExtQuestionnaire> listQExt = daoQuestionnaires.getEnabledQuestionnaire(false);
                int idqFabToSelect = -1;
                int idqNavViewToSelect = -1;
                QuestionnaireExt qext;
                int ord;
                for (AExtQuestionnaire questionnaire : listQExt) {
                    qext = questionnaire.getQuestionnaireExt();
                    if (qext != null) {
                        ord = qext.getAppTabOrder();
                        // Raw orders are checked here, so zero, negatives and exactly
                        // Integer.MAX_VALUE do not count.
                        if (ord > 0 && ord < Integer.MAX_VALUE){
                            idqFabToSelect = qext.getIdq();
                        }
                        ord = qext.getAppLeftMenuOrder();
                        if (ord > 0 && ord < Integer.MAX_VALUE){
                            idqNavViewToSelect = qext.getIdq();
                        }
                    }
                }
                //
                // Select the questionnaire id using user priority
                idqFoundResult = (idqFabToSelect > -1) ? idqFabToSelect : idqNavViewToSelect;
                //
                Logger.d("FrgDataCollectionChoice.checkIdq using alternative idq " + idq);
            } catch (Exception e) {
                Logger.e(e);
            }
        }
        //
        return idqFoundResult;
    }
    /**
     * @param idq the questionnaire idq to open
     * @param reopenDraft if true, the questionnaire draft is reopened when it exists
     * @param enterApp if true, the app is entered
     * @param existApp if true, the current app is exited before opening the requested one
     */
    private void showApp(final int idq, final boolean reopenDraft, final boolean enterApp, boolean existApp){
        // Resolves the idq, then either loads it directly (existApp false) or first lets the
        // script's exitApp hook decide. Every error or refusal path dismisses the waiting dialog
        // and releases AppStatus. The success paths here release neither. mFirstLoadApp is cleared
        // when this method returns, which can be before the exitApp callback runs.
        final long ts = System.currentTimeMillis();
        AppDataCollection appDataCollection = AppDataCollection.getInstance();
        //
        boolean setReopenDraft = reopenDraft;
        //
        // Check idq *********************************************************************
        final int idqToOpen = checkIdq(idq);
        //**********************************************************************************
        //
        boolean reloadApp = false;
        try {
            // reloadApp is the current questionnaire's double-click-restart option. A null
            // anywhere along the chain leaves it false.
            reloadApp = appDataCollection.getCurrentQuestionnaire().getQuestionnaireExt().
                    isAppBarButtonDoubleClickRestartApp();
        } catch (Exception ignored) {}

        if (existApp) {
            // With equal idqs the second clause reduces to !reloadApp, so this branch is taken
            // when the requested questionnaire is already current and the restart option is off.
            if (idqToOpen == mCurrentIdq && (idqToOpen != mCurrentIdq || !reloadApp)) {
                if (reloadApp) {
                    // Si apre la App come se fosse la prima volta che
                    // e' stata aperta. In questo modo, la sequenza di ENTER non viene
                    // saltata.
                    try {
                        showAppLoadApp(idqToOpen, false, true);
                    } catch (Exception e) {
                        Logger.e(e);
                        ProgressDialog.dismissWaitingDialog();
                        AppStatus.release("FrgDataCollectionChoice.showApp.Exception");
                    }
                } else {
                    ProgressDialog.dismissWaitingDialog();
                    AppStatus.release("FrgDataCollectionChoice.showApp notShow");
                }
            } else {
                // A different questionnaire, or the current one with the restart option on, goes
                // through the script's exit hook.
                boolean finalIsReloadApp = reloadApp;
                // The script's exitApp hook decides whether leaving the current app is allowed: a
                // result of 1 or more proceeds, anything lower dismisses the waiting dialog and
                // releases AppStatus.
                AppDataCollectionScript.getInstance().exitApp(idq, new JSReturnCallBack() {
                    @Override
                    public void onReturn(int result, boolean isMethodImplemented) {

                        if (result >= 1) {
                            try {
                                // With the restart option, the target opens as if new: no draft
                                // and entered. Otherwise the caller's reopenDraft and enterApp
                                // apply. The hook above received the requested idq, while the load
                                // uses the resolved idqToOpen.
                                FrgDataCollectionChoice.this.showAppLoadApp(idqToOpen,
                                        finalIsReloadApp ? false : reopenDraft, !finalIsReloadApp
                                                ? enterApp : true);
                                Logger.d("FrgDataCollectionChoice.showApp timespent: " + (System.currentTimeMillis() - ts));
                            } catch (Exception e) {
                                Logger.e(e);
                                ProgressDialog.dismissWaitingDialog();
                                AppStatus.release("FrgDataCollectionChoice.showApp.exitApp.onReturn.Exception");
                            }
                        } else {
                            ProgressDialog.dismissWaitingDialog();
                            AppStatus.release("FrgDataCollectionChoice.showApp.exitApp.onReturn result = 0");
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // A script error is reported through catchJsError, and the current
                        // collection stays as it was.
                        JSUtils.catchJsError(mFrmMdcApp, errorMessage);
                        ProgressDialog.dismissWaitingDialog();
                        AppStatus.release("FrgDataCollectionChoice.showApp.exitApp.onFailure");
                    }
                });
            }
        } else {
            try {
                // Direct load with the caller's flags, for example from refreshAll or
                // closeCollection.
                showAppLoadApp(idqToOpen, setReopenDraft, enterApp);
                Logger.d("FrgDataCollectionChoice.showApp timespent: " + (System.currentTimeMillis() - ts));

            } catch (Exception e) {
                Logger.e(e);
                ProgressDialog.dismissWaitingDialog();
                AppStatus.release("FrgDataCollectionChoice.showApp.Exception");
            }
        }
        mFirstLoadApp = false;
    }
    
    /**
     * Switches the running collection to idqToOpen. It marks the questionnaire current, repaints
     * the buttons, stores the current answer, saves or clears the outgoing draft, chooses between
     * resuming and starting new, persists the choice and schedules the view refresh. Exceptions
     * propagate so that showApp can dismiss the dialog and release AppStatus.
     */
    private void showAppLoadApp(final int idqToOpen, boolean reopenDraft, boolean enterApp) throws Exception{
        //
        // Set current idq
        mCurrentIdq = idqToOpen;
        
        // A negative idq means checkIdq found nothing: no draft is reopened and the app is not
        // entered, but a collection is still started with that idq.
        if (idqToOpen<0){
            reopenDraft = false;
            enterApp = false;
        }
        //
        // Decolorate others AppButtons and colorate selected
        updateAppButtons();
        mFrmMdcApp.setNavigationViewMenuItemColor(mCurrentIdq);
        //
        mFrmMdcApp.storeCurrentQuestionAnswerValue(false);
        //
        AppDataCollection appDataCollection = AppDataCollection.getInstance();
        // Read before the new collection starts, so it and qPersistence refer to the questionnaire
        // being left.
        AExtQuestionnaire currentQuestionnaire = appDataCollection.getCurrentQuestionnaire();
        QuestionnaireDraft questionnaireDraft = null;
        //
        // Persistence of the current questionnaire
        QuestionnairePersistence qPersistence = null;
        if (currentQuestionnaire !=null){
            qPersistence = new QuestionnairePersistence(currentQuestionnaire);
        }
        //
        boolean dontWriteDraft = false;
        try {
            // A null anywhere in the chain leaves dontWriteDraft false, so drafts are stored by
            // default.
            dontWriteDraft = appDataCollection.getCurrentQuestionnaire().getQuestionnaireExt().isAppBarDontSaveDraft();
        } catch (Exception ignored) {
        }
        //
        // Save current collection draft, except on the first load
        if (!mFirstLoadApp && !dontWriteDraft){
            // Skipped on the first load after onCreateView, when this fragment has not opened a
            // collection yet.
            appDataCollection.storeDraftDataCollection();
        }
        //
        // If current collection has dontSaveDraft=true, we want to clear persistence.
        if (dontWriteDraft && qPersistence != null){
            // A questionnaire set not to keep drafts also loses its persisted state when the user
            // leaves it.
            qPersistence.clearPersistence();
        }
        //
        // Check if we have a draft to open
        App app = App.getInstance();
        // A pending forced reopen for this idq is consumed once and overrides the caller: no
        // draft, and the app is entered.
        if (app.isForceReopenQuestionnaireIdq(mCurrentIdq)){
            app.removeForceReopenQuestionnaireIdq(mCurrentIdq);
            reopenDraft = false;
            enterApp = true;
        }
        //
        if (reopenDraft){
            // Can still return null when the draft's file is gone, which leads to a new collection
            // below.
            questionnaireDraft = getSwitchAppDraft(mCurrentIdq);
        }
        else {
            // Without reopening, every stored draft of the new idq is deleted, so an old draft
            // cannot be resumed later by mistake.
            AppDataCollection.getInstance().deleteAllDraft(mCurrentIdq);
        }
        //
        // Start new questionnaire
        if (questionnaireDraft != null){
            appDataCollection.startDraftDataCollection(questionnaireDraft);
        }
        else{
            // Only a new collection runs the script's start hook. Resuming a draft does not.
            appDataCollection.startNewDataCollection(mCurrentIdq);
            AppDataCollectionScript.getInstance().startNewDataCollection();
        }
        // Persist the current idq
        AppConfig appConfig = AppConfig.getInstance();
        // Remembered so that a later rebuild of an empty bar can select it again.
        // abortCollectionAndClose resets it to 0.
        appConfig.setValue("latestappbaridqselected", mCurrentIdq);
        //
        // Refresh question
        refreshQuestion(enterApp);
    }

    //
    // Load Questionnaire Method
    //
    private boolean existQuestionnaires(){
        // True when the app bar has no button views, that is before the first load or after
        // clearQuestionnaires.
        return mLLAppBarContent.getChildCount() == 0;
    }
    private void clearQuestionnaires(){
        // Empties the bar and every idq-keyed map together, so no button or bitmap of a removed
        // questionnaire survives. mCurrentIdq and the side-menu list are left as they are.
        mLLAppBarContent.removeAllViews();
        mHsIdqButton.clear();
        mHsIdqButtonText.clear();
        mHsIdqBadge.clear();
        mHsQuestionnaireImg.clear();
        mHsQuestionnaireImgSelected.clear();
        mHsQuestionnaireImgUnselected.clear();
        //
        mFrmMdcApp.clearApp();
    }
    private void updateAppButtons(){

        // Repaints from the maps. The button whose key equals mCurrentIdq gets the selected icon
        // and text color, and every other button the unselected ones. Badges are reloaded from the
        // DB, side-menu items get fresh copies of the plain icons, and the whole list is pushed to
        // the activity.
        Bitmap questionnaireBitmap = null;
        //
        // Colors
        AppGuiCustomization appGuiCustomization = AppGuiCustomization.getInstance();
        int selectedColor = appGuiCustomization.getAppBarSelectedButtonColor();
        // A stored color of 0 means none is configured. Selected text then uses the theme accent,
        // and unselected text black at APPBAR_ALPHA.
        selectedColor = (selectedColor==0) ? getResources().getColor(R.color.colorAccent) : selectedColor;
        int unselectedColor = appGuiCustomization.getAppBarUnselectedButtonColor();
        unselectedColor = (unselectedColor==0) ? Color.argb(APPBAR_ALPHA, 0, 0, 0) : unselectedColor;
        //
        // Update images
        Set<Integer> keySetIdq = mHsIdqButton.keySet();
        ImageButton imageButton = null;
        for (Integer idq : keySetIdq){
            imageButton = mHsIdqButton.get(idq);
            if (imageButton!=null){
                // idq is an Integer key and mCurrentIdq an int, so == unboxes the key and compares
                // values.
                if (idq==mCurrentIdq){
                    // Colorate
                    questionnaireBitmap = mHsQuestionnaireImgSelected.get(idq);
                    if (questionnaireBitmap!=null) {
                        // A copy is set, so the stored bitmap in the map stays untouched for the
                        // next repaint.
                        imageButton.setImageBitmap(questionnaireBitmap.copy(
                                questionnaireBitmap.getConfig(), true));
                    }
                }
                else {
                    // Decolorate
                    questionnaireBitmap = mHsQuestionnaireImgUnselected.get(idq);
                    if (questionnaireBitmap!=null){
                        imageButton.setImageBitmap(questionnaireBitmap.copy(
                                questionnaireBitmap.getConfig(), true));
                    }
                }
            }
        }
        //
        // Update color text
        keySetIdq = mHsIdqButtonText.keySet();
        TextView appButtonTextView = null;
        for (Integer idq : keySetIdq){
            appButtonTextView = mHsIdqButtonText.get(idq);
            if (appButtonTextView!=null){
                if (idq==mCurrentIdq){
                    // Colorate
                    appButtonTextView.setTextColor(selectedColor);
                }
                else{
                    // Decolorate
                    appButtonTextView.setTextColor(unselectedColor);
                }
            }
        }
        //
        // Update BadgeCounter
        keySetIdq = mHsIdqBadge.keySet();
        BadgeView badgeView = null;
        for (Integer idq : keySetIdq){
            badgeView = mHsIdqBadge.get(idq);
            if (badgeView!=null){
                // One DB count per badge on every repaint. A count of 0 or less hides the badge.
                int counter = getCounterFromTabGen(idq);
                if (counter>0){
                    badgeView.setText(String.valueOf(counter));
                    badgeView.show();
                }
                else{
                    badgeView.hide();
                }
            }
        }
        //
        // Update NavigationView
        for (NavigationViewApp navigationViewApp2 : mListOfNavigationViewApp){
            int idqNavigationView = navigationViewApp2.getIdq();
            questionnaireBitmap = mHsQuestionnaireImg.get(idqNavigationView);
            if (questionnaireBitmap!=null){
                navigationViewApp2.setAppImg(questionnaireBitmap.copy(
                        questionnaireBitmap.getConfig(), true));
            }
        }
        // The activity receives the list on every repaint, including each call made while
        // loadQuestionnaires is still adding buttons.
        mFrmMdcApp.setNavigationViewMenuItemsApp(mListOfNavigationViewApp);
        // Select the App
        mFrmMdcApp.setNavigationViewMenuItemColor(mCurrentIdq);
    }

    private void createAppButtonIcons(int idq, Bitmap questionnaireBitmap){
            // Builds three variants from one decoded icon, each from its own copy. The plain one
            // is kept as is. The selected one is tinted with the selected color, or left untinted
            // when that color is 0. The unselected one is tinted with the unselected color, or
            // greyscaled and given alpha APPBAR_ALPHA when that color is 0. Existing entries for
            // the idq are replaced.
            AppGuiCustomization appGuiCustomization = AppGuiCustomization.getInstance();

            // Create and associate the bitmaps
            // set the bitmap
            mHsQuestionnaireImg.put(idq, questionnaireBitmap.copy(questionnaireBitmap.getConfig(), true));
            // set the selected img bitmap
            int selectedColor = appGuiCustomization.getAppBarSelectedButtonColor();
            if (selectedColor == 0) {
                mHsQuestionnaireImgSelected.put(idq, questionnaireBitmap.copy(
                        questionnaireBitmap.getConfig(), true));
            } else {
                mHsQuestionnaireImgSelected.put(idq, UiUtils.getColorizedBitmap(questionnaireBitmap.
                        copy(questionnaireBitmap.getConfig(), true),
                        appGuiCustomization.getAppBarSelectedButtonColor()));
            }
            // set the unselected img bitmap
            int unselectedColor = appGuiCustomization.getAppBarUnselectedButtonColor();
            if (unselectedColor == 0) {
                mHsQuestionnaireImgUnselected.put(idq, UiUtils.getAlphaBitmap(UiUtils.getGreyScaleBitmap(
                        questionnaireBitmap.copy(questionnaireBitmap.getConfig(), true)), APPBAR_ALPHA));
            } else {
                mHsQuestionnaireImgUnselected.put(idq, UiUtils.getColorizedBitmap(
                        questionnaireBitmap.copy(questionnaireBitmap.getConfig(), true),
                        appGuiCustomization.getAppBarUnselectedButtonColor()));
            }
    }

    /**
     * Rebuilds the bar, side menu and shortcuts from the enabled questionnaires in ascending
     * app-bar order. Each questionnaire with a positive app-bar or side-menu order gets an
     * inflated button, which is hidden when the questionnaire is side-menu only, plus a badge, an
     * icon set and a click handler. mCurrentIdq is chosen along the way. An image exception skips
     * that entry's handler and menu item, and any other exception stops the rest of the rebuild.
     */
    private void loadQuestionnaires(){
        //
        boolean questionnaireLoaded = existQuestionnaires();
        //
        clearQuestionnaires();
        //
        try{
            //
            App app = App.getInstance();
            AppConfig appConfig = AppConfig.getInstance();
            // questionnaireLoaded was read before clearing and is true when the bar held no
            // buttons. Only then do the forced and last-selected idqs below override mCurrentIdq.
            // A stored value of 0 means unset for both.
            int idqLastSelected = appConfig.getIntValue("latestappbaridqselected", 0);
            int forceFirstIdq = appConfig.getIntValue("guicustomforcefirstidq", 0);
            // Read once. It is reset as soon as a questionnaire with this idq is found below.
            int externalIdq = app.getExternalIdq();
            AExtDAOQuestionnaires daoQuestionnaires = AppDb.getInstance().getDAOFactory().getDAOQuestionnaires();
            boolean loadRecordExt = true;
            // The DAO's list is cast to ArrayList. Only entries with a QuestionnaireExt pass the
            // filter below.
            ArrayList<AExtQuestionnaire> listOfAllQuestionnaires = (ArrayList<AExtQuestionnaire>) daoQuestionnaires.getEnabledQuestionnaire(loadRecordExt);
            //
            // Filter
            List<VisibleAExtQuestionnaire> listOfAppBarVisibleQuestionnaire = new ArrayList<>();
            //
            QuestionnaireExt questionnaireExt;
            int order;
            int navViewOrder;
            VisibleAExtQuestionnaire.ShowType showType;
            //
            for (AExtQuestionnaire questionnaire : listOfAllQuestionnaires) {
                //
                if (questionnaire.getQuestionnaireExt() != null){
                    //
                    questionnaireExt = questionnaire.getQuestionnaireExt();
                    // Order only for App buttons
                    order = questionnaireExt.getAppTabOrder();
                    // Order for NavigationView items
                    navViewOrder = questionnaireExt.getAppLeftMenuOrder();
                    // For example, tab order 2 with menu order 0 gives APP_BAR, 0 with 3 gives
                    // NAV_VIEW, and 2 with 3 gives BOTH. A positive order paired with a negative
                    // one leaves showType null: that entry gets a visible, counted button but no
                    // side-menu item and no shortcut.
                    if (order > 0 || navViewOrder > 0){
                        showType = null;
                        if (navViewOrder > 0 && order == 0) {
                            showType = VisibleAExtQuestionnaire.ShowType.NAV_VIEW;
                        }
                        else if (navViewOrder == 0 && order > 0){
                            showType = VisibleAExtQuestionnaire.ShowType.APP_BAR;
                        }
                        else if (navViewOrder > 0 && order > 0){
                            showType = VisibleAExtQuestionnaire.ShowType.BOTH;
                        }
                        //
                        listOfAppBarVisibleQuestionnaire.add(new VisibleAExtQuestionnaire(questionnaire, order,
                                navViewOrder, showType));
                    }
                }
            }
            // Side-menu-only entries have app-bar order MAX_VALUE and come last.
            Collections.sort(listOfAppBarVisibleQuestionnaire);
            //
            // Build AppButton and NavigationViewMenuItems
            int appBarVisibleQuestionnaireCount = 0;
            int idq;
            String defaultAppButtonTitle;
            Bitmap questionnaireBitmap;
            // Both lists are rebuilt from empty, so removed questionnaires lose their menu items
            // and shortcuts.
            mListOfNavigationViewApp.clear();
            mListOfShortcutInfo.clear();
            for (VisibleAExtQuestionnaire appBarVisibleQuestionnaire : listOfAppBarVisibleQuestionnaire) {
                //
                idq = appBarVisibleQuestionnaire.getQuestionnaire().getIdq();
                //
                // Object reference
                LinearLayout llBtnAppClick;
                ImageButton btnApp;
                TextView txtApp;
                LinearLayout llBadge;
                //
                // Create and inflate btn
                LinearLayout appButtonLayout = (LinearLayout) mInflater.inflate(R.layout.frg_colection_choice_app_button, null);
                //
                // Get ButtonApp components
                llBtnAppClick = (LinearLayout) appButtonLayout.findViewById(R.id.llBtnAppClick);
                btnApp = (ImageButton) appButtonLayout.findViewById(R.id.btnApp);
                txtApp = (TextView) appButtonLayout.findViewById(R.id.txtApp);
                llBadge = (LinearLayout) appButtonLayout.findViewById(R.id.llBadge);
                //
                // Add in hashMap
                mHsIdqButton.put(idq, btnApp);
                mHsIdqButtonText.put(idq, txtApp);
                //
                // Hide the app button text
                txtApp.setVisibility(View.GONE);
                //
                if (appBarVisibleQuestionnaire.getShowType() == VisibleAExtQuestionnaire.ShowType.NAV_VIEW){
                    // Side-menu-only entries still get a hidden button and map entries, so
                    // repaints and badges treat them like the rest. Only visible buttons count
                    // toward showing the bar.
                    appButtonLayout.setVisibility(View.GONE);
                }
                else{
                    appBarVisibleQuestionnaireCount ++;
                }
                //
                // Select current idq in the following order:
                // 1) If is defined a first forced idq then we use this one.
                // 1) Latest selected app button.
                // 2) Colorate first app button (for usability)
                if (mCurrentIdq <= 0){
                    // Later assignments overwrite earlier ones: first the first questionnaire when
                    // none is current, then (only if the bar was empty before) the forced idq or
                    // the last selected one, and last the external idq. For example: current 0,
                    // sorted idqs 5, 8, 9, last selected 8, no forced idq, external 9. 5 is taken,
                    // then 8, then 9 wins.
                    mCurrentIdq = idq;
                }
                //
                if (questionnaireLoaded) {
                    if (forceFirstIdq > 0) {
                        if (idq == forceFirstIdq) {
                            mCurrentIdq = idq;
                        }
                    }
                    else if (idq == idqLastSelected) {
                        mCurrentIdq = idq;
                    }
                }
                //
                // Idq required from outside the app
                if (externalIdq > 0 && idq == externalIdq){
                    mCurrentIdq = idq;
                    app.resetExternalIdq();
                }
                //
                // Set default questionnaire title.
                txtApp.setText(appBarVisibleQuestionnaire.getQuestionnaire().getNormalizedDesc());
                //
                // Load the app button image, the click listener and the NavigationView item.
                questionnaireBitmap = null;
                try {
                    // Load image
                    String b64Img;
                    // A non-empty custom image takes precedence over the default image in
                    // QuestionnaireExt. Both are Base64 text.
                    if (!appBarVisibleQuestionnaire.getQuestionnaire().getCustomImg().isEmpty()){
                        // Provide questionnaire custom image if exist
                        b64Img = appBarVisibleQuestionnaire.getQuestionnaire().getCustomImg();
                    }
                    else{
                        // Othwerwise load defined default image
                        b64Img = appBarVisibleQuestionnaire.getQuestionnaire().getQuestionnaireExt().getImg();
                    }
                    byte[] bArray = Base64.decode(b64Img, Base64.DEFAULT);
                    // Decode Bitmap
                    questionnaireBitmap = BitmapFactory.decodeByteArray(bArray, 0, bArray.length);

                    // Create custom img if exists
                    if (questionnaireBitmap != null) {
                        // Create appButton icons
                        createAppButtonIcons(idq, questionnaireBitmap);
                        // decodeByteArray returns null for data it cannot decode. The button then
                        // has no image and no icon map entries, but still gets its click handler
                        // and menu item.
                        btnApp.setImageBitmap(questionnaireBitmap);
                        // Repainting after each icon keeps the selected state right while buttons
                        // are still being added.
                        updateAppButtons();
                    }
                    //
                    // Add onclick
                    final int idqToOpen = idq;
                    // A copy of the loop variable for the lambda. A click goes through
                    // asyncShowAppUI, so it runs the exit hook and is dropped while AppStatus is
                    // busy.
                    llBtnAppClick.setOnClickListener((v)->{
                        asyncShowAppUI(idqToOpen);
                    });
                    //
                    // NavigationViewApp
                    if (appBarVisibleQuestionnaire.getShowType() == VisibleAExtQuestionnaire.ShowType.NAV_VIEW ||
                            appBarVisibleQuestionnaire.getShowType() == VisibleAExtQuestionnaire.ShowType.BOTH){
                        defaultAppButtonTitle = appBarVisibleQuestionnaire.getQuestionnaire().getNormalizedDesc();
                        mListOfNavigationViewApp.add(new NavigationViewApp(defaultAppButtonTitle, questionnaireBitmap,
                                idq, appBarVisibleQuestionnaire.getNavViewOrder()));
                    }
                }
                catch (Exception e) {
                    Logger.e(e);
                }
                //
                // Counter. If 0 the badge must be invisible.
                int counter = getCounterFromTabGen(idq);
                //
                // Add Badge Counter
                BadgeView badgeView = new BadgeView(mFrmMdcApp, llBadge);
                badgeView.setBadgeMargin(10);
                badgeView.setBadgePosition(2);
                badgeView.setText(String.valueOf(counter));
                // The badge always carries the number but is shown only for a positive count.
                if (counter>0) {
                    badgeView.show();
                }
                mHsIdqBadge.put(idq, badgeView);
                //
                // The weight is used to correctly resize buttons with the same dimensions.
                LinearLayout.LayoutParams appButtonLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Equal weights with MATCH_PARENT width give every visible button the same share
                // of the bar.
                appButtonLayoutParams.weight = 1;
                //
                // Add AppButton to the AppBar helper
                // Aggiungiamo il Btn nell'elenco e al layout
                //
                mLLAppBarContent.addView(appButtonLayout, appButtonLayoutParams);
                //
                // Creiamo l'elemento dinamico per lo shortcut
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    // Dynamic shortcuts exist from API 25 (N_MR1) on. Side-menu-only entries get
                    // none, and a shortcut that fails to build is skipped.
                    if (appBarVisibleQuestionnaire.getShowType() == VisibleAExtQuestionnaire.ShowType.APP_BAR ||
                        appBarVisibleQuestionnaire.getShowType() == VisibleAExtQuestionnaire.ShowType.BOTH) {
                        ShortcutInfo shortcutInfo = createShortcut(idq, appBarVisibleQuestionnaire
                                .getQuestionnaire().getNormalizedDesc(), questionnaireBitmap);
                        if (shortcutInfo != null) {
                            mListOfShortcutInfo.add(shortcutInfo);
                        }
                    }
                }
            }
            //
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                // Replaces the launcher's dynamic shortcuts with the ones built in this pass.
                addShortcuts(mListOfShortcutInfo);
            }

            //
            // Add NavigationItems on leftmenu
            // At this point all images bitmaps of Navigation View are updated, so update the view
            Collections.sort(mListOfNavigationViewApp);
            // Sorted by side-menu order only once every item is in. The activity then receives the
            // final order, after the per-button pushes from updateAppButtons.
            mFrmMdcApp.setNavigationViewMenuItemsApp(mListOfNavigationViewApp);
            //
            // Check how many appButtons is set visible and hide the entire
            // view if only one exist.
            if (appBarVisibleQuestionnaireCount > 1){
                // The bar is shown only for two or more visible buttons. With one or none the
                // whole container is GONE.
                mLLAppBarContainer.setVisibility(View.VISIBLE);
            }
            else{
                mLLAppBarContainer.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            Logger.e(e);
        }
    }
    //
    // Update AppButton Image

    public void setAppIcon(int idq, String b64Img){

        // An empty b64Img means reload the stored image, custom first, then default. A non-empty
        // string is used as given. The new icon set replaces the old one, and applyAppBarColors
        // repaints, which is how the button's image changes. Data that decodes to null makes the
        // copy in createAppButtonIcons throw before any map changes, and the error is only logged.
        try {

            if (b64Img.isEmpty()){

                // Retrieve image from DB
                AExtDAOQuestionnaires daoQuestionnaires = AppDb.getInstance().getDAOFactory().getDAOQuestionnaires();
                AExtQuestionnaire questionnaire = daoQuestionnaires.getRecord(idq);
                //
                if (questionnaire != null && questionnaire.getQuestionnaireExt() != null){
                    // Provide questionnaire custom image if exist
                    b64Img = questionnaire.getCustomImg();
                    if (b64Img.isEmpty()) {
                        // Othwerwise load defined default image
                        b64Img = questionnaire.getQuestionnaireExt().getImg();
                    }
                }
            }

            byte[] bArray = Base64.decode(b64Img, Base64.DEFAULT);
            // Decoded without a size limit, at the image's own dimensions.
            Bitmap questionnaireBitmap = BitmapFactory.decodeByteArray(bArray, 0, bArray.length);

            createAppButtonIcons(idq, questionnaireBitmap);
            applyAppBarColors();

        } catch (Exception e) {
            Logger.e(e);
        }
    }

    //
    // AppBar GUI Customize
    //
    public void applyAppBarColors(){
        //
        AppGuiCustomization appGuiCustomization = AppGuiCustomization.getInstance();
        //
        // Background
        mLLAppBarContent.setBackgroundColor(appGuiCustomization.getAppBarBackgroundColor());
        //
        // Icons
        updateAppButtons();
    }
    /**
     * Stores the color string in AppGuiCustomization and repaints the bar at once. The reset
     * method below passes "" to this setter.
     */
    public void setAppBarBackgroundColor(String appBarBackgroundColor){
        AppGuiCustomization appGuiCustomization = AppGuiCustomization.getInstance();
        //
        appGuiCustomization.setAppBarBackgroundColor(appBarBackgroundColor);
        applyAppBarColors();
    }
    public void resetAppBarBackgroundColor(){
        setAppBarBackgroundColor("");
    }
    /**
     * Stores the selected-button color and repaints. The icon variants already in the maps keep
     * the colors they were built with, while text colors pick up the change.
     */
    public void setAppBarSelectedButtonColor(String appBarSelectedButtonColor){
        AppGuiCustomization appGuiCustomization = AppGuiCustomization.getInstance();
        //
        appGuiCustomization.setAppBarSelectedButtonColor(appBarSelectedButtonColor);
        applyAppBarColors();
    }
    public void resetAppBarSelectedButtonColor(){
        setAppBarSelectedButtonColor("");
    }
    /**
     * Stores the unselected-button color and repaints. As with the selected color, only text
     * colors change until the icons are rebuilt.
     */
    public void setAppBarUnselectedButtonColor(String appBarUnselectedButtonColor){
        AppGuiCustomization appGuiCustomization = AppGuiCustomization.getInstance();
        //
        appGuiCustomization.setAppBarUnselectedButtonColor(appBarUnselectedButtonColor);
        applyAppBarColors();
    }
    public void resetAppBarUnselectedButtonColor(){
        setAppBarUnselectedButtonColor("");
    }

    //
    // Shortcut
    private ShortcutInfo createShortcut(int idqShortcut, String name, Bitmap img) {
        // Builds a launcher shortcut whose id is "idq:" plus the idq, labelled with the
        // questionnaire name, with the icon resized to the launcher's maximum. It opens
        // FrmStartSplash with the idq as a string extra. For idq 42 the id is "idq:42" and
        // mdcintentidq is "42". Any exception is logged and null is returned, and the caller skips
        // it.
        try {
            ShortcutManager shortcutManager =
                    mFrmMdcApp.getSystemService(ShortcutManager.class);

            Bitmap imgResize = BitmapUtils.resizeBitmap(img, shortcutManager.getIconMaxWidth(),
                    shortcutManager.getIconMaxHeight());
            Icon icon = Icon.createWithBitmap(imgResize);

            Intent shortCutIntent = new Intent(mFrmMdcApp, FrmStartSplash.class);
            shortCutIntent.setAction(Intent.ACTION_MAIN);
            shortCutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The idq travels as a String, not an int extra.
            shortCutIntent.putExtra("mdcintentidq",String.valueOf(idqShortcut));

            ShortcutInfo.Builder siBuilder = new ShortcutInfo.Builder(mFrmMdcApp, "idq:" + idqShortcut)
                    .setShortLabel(name)
                    .setIcon(icon)
                    .setIntent(shortCutIntent);
            return siBuilder.build();
        }
        catch (Exception e){

            Logger.e(e);
            return null;
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void addShortcuts(ArrayList<ShortcutInfo> listOfShortcutInfo) {

        Logger.d("FrgDataCollectionChoice.addShortcuts");
        // Removes all dynamic shortcuts, then sets the first entries of the list. Any exception,
        // for example from the system rate limit, is only logged.
        try {
            ShortcutManager shortcutManager =
                    mFrmMdcApp.getSystemService(ShortcutManager.class);

            int maxShortcut = shortcutManager.getMaxShortcutCountPerActivity();
            Logger.d("FrgDataCollectionChoice.addShortcuts maxShortcut: "+maxShortcut);

            int count = 0;
            ArrayList<ShortcutInfo> listOfDynamicShortcutInfo = new ArrayList<>();
            for (ShortcutInfo shortcutInfo  :listOfShortcutInfo) {
                // The pre-increment keeps at most maxShortcut - 1 entries. With a limit of 4 and
                // six entries, counts 1 to 3 are added and count 4 stops the loop.
                if (++count < maxShortcut) {
                    listOfDynamicShortcutInfo.add(shortcutInfo);
                }
                else{
                    break;
                }
            }

            Logger.d("FrgDataCollectionChoice.addShortcuts adding " + listOfDynamicShortcutInfo.size() +" shortcut");
            // The old set is removed first, so questionnaires that disappeared lose their
            // shortcuts.
            shortcutManager.removeAllDynamicShortcuts();
            shortcutManager.setDynamicShortcuts(listOfDynamicShortcutInfo);
        }
        catch (Exception e){
            Logger.e(e);
        }
    }

    //
    // Badge Counter
    //
    private int getCounterFromTabGen(int idq){
        // Badge number for a questionnaire, read from the questionnaires DAO on each call.
        return AppDb.getInstance().getDAOFactory().getDAOQuestionnaires().getRecordCounter(idq);
    }
    //
    // Start Sync Method
    //
    public boolean startSyncMediaBackground(){

        // Starts a media-only upload without AppStatus, dialogs or a UI lock, and returns false at
        // once when there is no network. While it runs, a local notification is shown under the
        // same id that both callbacks cancel, so success or failure removes it.
        boolean result = false;

        App app = App.getInstance();
        if (!app.isNetworkAvailable()){
            return result;
        }

        MdcNotificationManager mdcNotification = MdcNotificationManager.getInstance();

        // Callbacks
        SyncDataCallback syncCallback = new SyncDataCallback() {
            @Override
            public void onSuccess(boolean reloadApp, boolean restartApp, int sentIdgrCount,
                                  int sentFileCount, DataChanged dataChanged) {

                mdcNotification.cancelNotification(mFrmMdcApp, 95738);
            }

            @Override
            public void onFailure() {
                mdcNotification.cancelNotification(mFrmMdcApp, 95738);
            }
        };
        //
        AppSyncProcess appSyncProcess = AppSyncProcess.getInstance();
        // The notification is posted only when AppSyncProcess accepted the sync.
        result = appSyncProcess.syncDataSendMediaOnly(mFrmMdcApp, syncCallback);
        //
        if (result) {
            // Notification manager blocks
            MdcNotificationManager.MdcNotificationBuilder mdcNotificationBuilder = MdcNotificationManager.MdcNotificationBuilder.create(mFrmMdcApp,
                    95738, MdcNotificationManager.NotificationType.LOCAL);
            mdcNotificationBuilder.setSmallIcon(R.drawable.notification_icon_mdc)
                    .setContentTitle("Invio media in corso...")
                    .setBringAppToFront(true);
            mdcNotification.showNotification(mdcNotificationBuilder.build());
        }
        //
        return result;
    }

    /**
     *
     * @param from String that indicates the calling entry point
     * @param syncTypeToPerform Type of synchronization
     * @param callback the client callback
     */
    public boolean startSyncUI(final String from, final SyncClient.SyncType syncTypeToPerform, final SuccessErrorCallback callback){
        // Variant that shows the sync progress dialog.
        return startSyncUI(from, syncTypeToPerform, true, callback);
    }

    /**
     * Returns false and does nothing while AppStatus is busy. Otherwise it holds the flag for the
     * whole sync, and the sync's callbacks release it. If the sync does not start, the flag is
     * released before false is returned.
     */
    public boolean startSyncUI(final String from, final SyncClient.SyncType syncTypeToPerform,
                               final boolean showProgressDialog, final SuccessErrorCallback callback) {

        // AppStatus works as a simple semaphore to prevent concurrent access.
        if(!AppStatus.ifFreeSetBusy("FrgDataCollectionChoice.startSystartSyncncUI")){
            return false;
        }

        boolean startSync = startSync(from, syncTypeToPerform, showProgressDialog, callback);

        if (!startSync) AppStatus.release("FrgDataCollectionChoice.startSyncUI");
        return startSync;
    }

    /**
     * Overload without a completion callback, used by the resume, push, menu and close paths.
     */
    private boolean startSync(final String from, final SyncClient.SyncType syncTypeToPerform, final boolean showProgressDialog){
        return startSync(from, syncTypeToPerform, showProgressDialog, null);
    }

    private boolean startSync(final String from, final SyncClient.SyncType syncTypeToPerform,
                              final boolean showProgressDialog, final SuccessErrorCallback callback) {

        // Starts the requested sync type with one shared callback. If the sync is still running
        // when the call returns, it blocks input with the progress dialog or by making the window
        // not touchable. The callbacks store counts, ask the script's endSyncCallback and, from
        // its answer, refresh, report or just release AppStatus. Both clear the not-touchable
        // flag. Returns whether AppSyncProcess accepted the sync.
        boolean result = false;
        final AppDataCollection dataCollection = AppDataCollection.getInstance();
        int idd = -1;
        boolean isSingleForm = false;

        // The current question's idd and single-form flag are captured now, before the sync can
        // change the collection. A null question gives idd -1 and not single-form.
        Question question = dataCollection.getCurrentQuestion();
        if (question !=null) {
            idd = question.getIdd();
            isSingleForm = question.isASingleForm();
        }

        // Set when the sync has already finished before the UI is blocked.
        AtomicBoolean justFinished = new AtomicBoolean(false);

        // Final copies, so the anonymous callbacks can read them.
        final int currentIdd = idd;
        final boolean currentQuestionIsASingleForm = isSingleForm;

        // Callbacks
        SyncDataCallback syncCallback = new SyncDataCallback() {
            @Override
            public void onSuccess(boolean restoredDraft, boolean restartAppRequired, int sentIdgrCount,
                                  int sentFileCount, DataChanged dataChanged) {

                mLastSyncSentIdgrCount = sentIdgrCount;
                mLastSyncSentFileCount = sentFileCount;
                justFinished.set(true);

                AppDataCollectionScript.getInstance().endSyncCallback(currentIdd, true, syncTypeToPerform.getValue(), new JSReturnCallBack(){
                    @Override
                    public void onReturn(int viewsCount, boolean isMethodImplemented) {
                        // A refresh path runs when the script returns 1 or more, or the sync
                        // changed definitions (DEFINITION or BOTH), and never for a single-form
                        // question. Otherwise AppStatus is only released. For example, 0 with
                        // DEFINITION on a normal form still refreshes, while 3 on a single form
                        // only releases.
                        if ((viewsCount >= 1 || dataChanged == DataChanged.DEFINITION || dataChanged == DataChanged.BOTH) && !currentQuestionIsASingleForm) {
                            // A media-only sync releases through refreshAfterSync(true). Other
                            // types show the restart dialog, which releases nothing here, or
                            // reload everything, record whether a draft was restored and show the
                            // report.
                            if (syncTypeToPerform != SyncClient.SyncType.SYNC_DATA_SEND_MEDIA_ONLY) {
                                if (restartAppRequired) {
                                    restartAppRequired();
                                } else {
                                    refreshAfterSync(false);
                                    mReloadApp = restoredDraft;
                                    showSyncReportIfNecessary(true);
                                }
                            } else {
                                refreshAfterSync(true);
                            }
                            //
                            mFrmMdcApp.showToast(getResources().getString(R.string.msgSyncEndOk));
                        }
                        else{
                            AppStatus.release("FrgDataCollectionChoice.startSync.onSuccess.syncCallback.onReturn");
                        }
                        //
                        mFrmMdcApp.hideSwipeRefresh();
                        //
                        if (!restartAppRequired && callback!=null){
                            // The caller hears success unless a restart is required.
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        JSUtils.catchJsError(mFrmMdcApp, errorMessage);
                        ProgressDialog.dismissWaitingDialog();
                        AppStatus.release("FrgDataCollectionChoice.startSync.onSuccess.syncCallback.onError");
                        mFrmMdcApp.hideSwipeRefresh();
                        //
                        if (callback!=null){
                            // After a script error the caller's callback still gets onSuccess,
                            // once the error is shown and AppStatus released.
                            callback.onSuccess();
                        }
                    }
                });

                // Unblock the UI
                mFrmMdcApp.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }

            @Override
            public void onFailure() {
                // Marks completion first, so that a failure during the sync call itself leaves the
                // UI unblocked.
                justFinished.set(true);

                // The script is told the idd current at failure time, not the captured one. If it
                // returns below 1, or the question is a single form, AppStatus is only released.
                // Otherwise a failure toast and report are shown and everything is reloaded. With
                // no current question the caller's callback is not called.
                if (dataCollection != null && dataCollection.getCurrentQuestion() != null) {

                    AppDataCollectionScript.getInstance().endSyncCallback(dataCollection.getCurrentQuestion().getIdd(),
                            false, syncTypeToPerform.getValue(), new JSReturnCallBack(){
                        @Override
                        public void onReturn(int result, boolean isMethodImplemented) {
                            if ((result < 1) || currentQuestionIsASingleForm) {
                                AppStatus.release("FrgDataCollectionChoice.startSync." +
                                        "onFailure.syncCallback.onReturn");
                            } else {
                                //
                                mFrmMdcApp.showToast(getResources().getString(R.string.msgSyncEndNoOk));
                                showSyncReportIfNecessary(false);
                                refreshAfterSync(false);
                            }
                            //
                            mFrmMdcApp.hideSwipeRefresh();
                            //
                            if (callback!=null){
                                callback.onError("");
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            JSUtils.catchJsError(mFrmMdcApp, errorMessage);
                            ProgressDialog.dismissWaitingDialog();
                            AppStatus.release("FrgDataCollectionChoice.startSync." +
                                    "onFailure.syncCallback.onError");
                            mFrmMdcApp.hideSwipeRefresh();
                            //
                            if (callback!=null){
                                callback.onError(errorMessage);
                            }
                        }
                    });
                } else {
                    ProgressDialog.dismissWaitingDialog();
                    AppStatus.release("FrgDataCollectionChoice.startSync.onFailure: Data collection is null");
                    mFrmMdcApp.hideSwipeRefresh();
                }

                // Unblock the UI
                mFrmMdcApp.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            }
        };

        //
        AppSyncProcess appSyncProcess = AppSyncProcess.getInstance();
        //

        switch (syncTypeToPerform){
            // A sync type not listed here leaves result false, which the refusal check below
            // treats as not started.
            case SYNC_DATA_ALL:
                result = appSyncProcess.syncDataAll(mFrmMdcApp, syncCallback);
                break;

            case SYNC_DATA_SEND_DATA_ONLY:
                result = appSyncProcess.syncDataSendDataOnly(mFrmMdcApp, syncCallback);
                break;

            case SYNC_DATA_SEND_MEDIA_ONLY:
                result = appSyncProcess.syncDataSendMediaOnly(mFrmMdcApp, syncCallback);
                break;

            case SYNC_DATA:
                result = appSyncProcess.syncData(mFrmMdcApp, syncCallback);
                break;
        }

        // Blocks UI
        if (result &&
                !justFinished.get()){    // For fast sync process

            // Blocks UI
            if(showProgressDialog) {
                // Skipped when a callback already ran during the call, so a fast sync does not
                // leave the window locked with nothing left to unlock it.
                Logger.d("Show Sync Form ######");
                mFrmMdcApp.showSyncDialog();
            }
            else {
                mFrmMdcApp.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }
        // A sync refused before it starts (too little free space, one already running) runs no
        // callback, so the busy state the caller holds is released here.
        if (!result && !justFinished.get()) {
            AppStatus.release("FrgDataCollectionChoice.startSync.refused");
        }
        return result;
    }

    private boolean startSyncBackground(){

        // Plain data sync without AppStatus, dialogs or a UI lock. It returns false when there is
        // no network. On success it only tells the script's endSyncCallback which question was
        // current and ignores the answer. Failure does nothing.
        boolean result = false;

        App app = App.getInstance();
        if (!app.isNetworkAvailable()){
            return result;
        }
        // Callbacks
        SyncDataCallback syncCallback=new SyncDataCallback() {
            @Override
            public void onSuccess(boolean restoredDraft, boolean restartAppRequired,
                                  int sentIdgrCount, int sentFileCount, DataChanged dataChanged) {

                Question currentQuestion = AppDataCollection.getInstance().getCurrentQuestion();
                int idd = -1;
                if (currentQuestion != null) {
                    idd = currentQuestion.getIdd();
                }

                final int currentIdd = idd;
                AppDataCollectionScript.getInstance().endSyncCallback(currentIdd, true,
                        SyncClient.SyncType.SYNC_DATA.getValue(), new JSReturnCallBack(){
                    @Override
                    public void onReturn(int result, boolean isMethodImplemented) {
                    }

                    @Override
                    public void onError(String errorMessage) {
                    }
                });
            }

            @Override
            public void onFailure() {
            }
        };
        //
        AppSyncProcess appSyncProcess = AppSyncProcess.getInstance();
        result = appSyncProcess.syncData(mFrmMdcApp, syncCallback);
        //
        return result;
    }

    //
    // Public Access Method
    //
    public void updateBadgeCounter(int idq){

        // A positive idq refreshes that questionnaire's badge if it has one, and 0 or a negative
        // idq refreshes all badges. Each badge gets the DB count as text and is shown only for a
        // positive count. Errors are logged.
        try {
            if (idq > 0){
                BadgeView badgeView = mHsIdqBadge.get(idq);
                if (badgeView!=null){
                    int counter = getCounterFromTabGen(idq);
                    badgeView.setText(String.valueOf(counter));
                    if (counter>0) {
                        badgeView.show();
                    }
                    else{
                        badgeView.hide();
                    }
                }
            }
            else {

                Set<Integer> keySetIdq = mHsIdqBadge.keySet();
                BadgeView badgeView;
                for (Integer idqUpdate : keySetIdq) {
                    badgeView = mHsIdqBadge.get(idqUpdate);
                    if (badgeView != null) {
                        int counter = getCounterFromTabGen(idqUpdate);
                        badgeView.setText(String.valueOf(counter));
                        if (counter > 0) {
                            badgeView.show();
                        } else {
                            badgeView.hide();
                        }
                    }
                }
            }
        }
        catch (Exception e){
            Logger.e(e);
        }
    }
    public boolean navigationItemSelected(MenuItem item){
        // The drawer closes first, and then nothing happens while AppStatus is busy. Every path
        // returns false.
        mFrmMdcApp.closeFabDrawerKeyboard();
        //
        if (AppStatus.isBusy("FrgDataCollectionChoice.navigationItemSelected")){
            return false;
        }
        //
        int id = item.getItemId();
        // Items in the app group carry the questionnaire idq as their menu id.
        if(item.getGroupId() == R.id.navMenuGroupApp) {
            //
            // Show a questionnaire
            asyncShowAppUI(id);
            //
        }
        else if (id == R.id.navMenuSync) {
            // Unlike startSyncUI, this call does not take AppStatus.
            startSync("navigationItemSelected", SyncClient.SyncType.SYNC_DATA, true);
        }
        else if (id == R.id.navMenuNotificationHistory){
            mFrmMdcApp.showForm(FrmNotificationHistory.class);
        }
        else if (id == R.id.navMenuConfig) {
            mFrmMdcApp.showForm(FrmConfig.class);
        }
        else if (id == R.id.navMenuAbout) {
            AboutDialog about = new AboutDialog(mFrmMdcApp);
            about.setReActivationLinkVisible(true);
            about.show();
        }
        else if (id == R.id.navMenuUserLogout) {
            confirmLogout();
        }
        else if (id == R.id.navMenuUserLogin){
            login();
        }
        //
        return false;
    }
    //
    public void closeCollection(boolean forceSync, boolean backgroundSync) {
        // forceSync with backgroundSync starts a silent data sync and at once restarts the current
        // questionnaire new, without entering it and without the exit hook. forceSync alone runs a
        // full sync, and mForceReloadApp keeps the refresh after it from reopening a draft.
        // Without forceSync the current questionnaire is just restarted new.
        if (forceSync){
            // Start a background send data one way
            if (backgroundSync) {
                startSyncBackground();
                mForceReloadApp = true;
                showApp(mCurrentIdq, false, false, false);
            }
            else {
                mForceReloadApp = true;
                startSync("FrgDataCollectionChoice.closeCollection", SyncClient.SyncType.SYNC_DATA, true);
            }
        }
        else{
            showApp(mCurrentIdq, false, false, false);
        }
    }
    private void abortCollectionAndClose(boolean mustStorePersistence){
        // Closes the activity after one of two paths. With persistence, a draft of the current
        // collection is saved unless its questionnaire disables drafts. Without it, the last
        // selected idq is forgotten and all drafts of the current questionnaire are deleted, so
        // the next start begins fresh.
        boolean dontStoreDraft = false;
        AppDataCollection appDataCollection = AppDataCollection.getInstance();
        if (mustStorePersistence) {
            try {
                dontStoreDraft = appDataCollection.getCurrentQuestionnaire().getQuestionnaireExt().isAppBarDontSaveDraft();
            } catch (Exception ignored) {
            }
            //
            if (!dontStoreDraft) {
                appDataCollection.storeDraftDataCollection();
            }
        }
        else{
            // reset collection initial idq
            AppConfig appConfig = AppConfig.getInstance();
            appConfig.setValue("latestappbaridqselected", 0);
            try {
                appDataCollection.deleteAllDraft(appDataCollection.getCurrentQuestionnaire().getIdq());
            } catch (Exception e) {
                Logger.e(e);
            }
        }
        mFrmMdcApp.finish();
    }
    public void confirmAbortCollectionAndClose(final boolean mustStorePersistence){
        // When guicustomshowexitmessage is set, the user is asked first, with guicustomexitmessage
        // if it is non-empty and the exitDialog string otherwise. Only yes closes, and neutral or
        // no does nothing. Without the setting it closes at once.
        final boolean showDialogExitMessage =  AppConfig.getInstance().getBooleanValue("guicustomshowexitmessage");
        if (showDialogExitMessage){
            String exitMessCustom = getString(R.string.exitDialog);
            String exitMessNew = AppConfig.getInstance().getStringValue("guicustomexitmessage");
            exitMessCustom = (exitMessNew.length() > 0) ? exitMessNew : exitMessCustom;
            //
            mFrmMdcApp.showDialog(exitMessCustom,
                    getString(R.string.yes), getString(R.string.no), new MessageDialog.CompleteDialogCallback() {
                        @Override
                        public void onPositiveButton(String result) {
                            abortCollectionAndClose(mustStorePersistence);
                        }

                        @Override
                        public void onNeutralButton() {

                        }

                        @Override
                        public void onNegativeButton() {

                        }
                    });
        }
        else{
            abortCollectionAndClose(mustStorePersistence);
        }
    }

}
