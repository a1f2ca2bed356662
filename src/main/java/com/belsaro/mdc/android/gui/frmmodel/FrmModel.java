/*
 * Provides the base activity that every form of the app extends, tying window setup, toolbar,
 * optional drawer, swipe and orientation tracking into the Android lifecycle. Forms open others
 * through showForm, which stores a result callback in the per-form FrmModelController under the
 * target's form id. Camera, gallery, file and Bluetooth requests store theirs under fixed request
 * codes, and onActivityResult finds, runs and removes the matching callback. Permission requests
 * work the same way, keyed by an incrementing request code and consumed in
 * onRequestPermissionsResult. A child reports back through setFrmResult before finish, and the
 * close-app result code makes each stacked form finish in turn.
 */
package com.belsaro.mdc.android.gui.frmmodel;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.appbar.AppBarLayout;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.android.lib.gui.dialog.MaterialSimpleListAdapter;
import com.belsaro.android.lib.gui.dialog.MaterialSimpleListItem;
import com.belsaro.android.lib.gui.toolbar.ActionBarDrawerToggleExt;
import com.belsaro.android.lib.util.BitmapUtils;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppActionLog;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppGuiCustomization;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.gui.FrmAdminAccess;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.MessageDialog;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelDrawerCallback;
import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelEnableBluetoothCallback;
import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelFilePickCallback;
import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelRequestPermissionCallback;
import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelResultCallback;
import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelTakeOrPickPhotoCallback;
import com.belsaro.mdc.android.gui.helper.LocalizationHelper;
import com.belsaro.mdc.android.gui.helper.ScreenOrientationDetector;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MHandler;
import com.belsaro.mdc.android.os.MUiThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses get the configuration key constants through AppConfig.ParamsKeys and must implement
 * isAutoSyncForm; every other hook in this class has an empty or default body they may override.
 */
public abstract class FrmModel extends AppCompatActivity implements AppConfig.ParamsKeys{

    private static final String TAG = "FRM_MODEL";
    /**
     * Swipe thresholds used by onFling: the horizontal distance between the down and up events
     * must exceed 100 pixels and the horizontal fling speed must exceed 6000 pixels per second,
     * the unit GestureDetector reports. Example: 150 px to the left at 7000 px/s fires
     * onSwipeRightToLeft, while the same move at 5000 px/s fires nothing.
     */
    private static final int MIN_SENSITY_TO_DETECT_SWIPE = 100;
    private static final int MIN_VELOCITY_TO_DETECT_SWIPE = 6000;

    /**
     * Request codes for system activities; each is the key under which a result callback is stored
     * before the activity starts, so the four values must stay distinct from each other and from
     * request codes that callers pass to showForm.
     */
    protected static final int ACTIVITY_REQUEST_CODE_ENABLE_BT_ACTIVITY = 26394;
    protected static final int ACTIVITY_REQUEST_CODE_TAKE_PHOTO_ACTIVITY = 36592;
    protected static final int ACTIVITY_REQUEST_CODE_PICK_PHOTO_ACTIVITY = 56592;
    protected static final int ACTIVITY_REQUEST_CODE_PICK_FILE_ACTIVITY = 38161;

    /**
     * Extra that setFrmResult adds to every result Intent, holding the finishing form's id; its
     * presence tells onActivityResult to look the callback up by form id instead of by request
     * code.
     */
    private static final String KEY_EXTRA_FRMMODEL_FINISH_FROM = "frmmodelfinishfrom";
    /**
     * A result with this code makes the receiving form set the same code on its own result and
     * finish, so one closeAllActivities call unwinds the whole stack of forms.
     */
    private static final int ACTIVITY_RESULT_CODE_CLOSE_APP = 10000;

    /**
     * Number of times each permission string has been passed to requestPermissions by this
     * instance; the map is created in onCreate, so counts start again for every new activity
     * instance.
     */
    private HashMap<String, Integer> mPermissionRequestCount;
    /**
     * Last drawer slide fraction, 0 when closed and 1 when fully open, turned into the status bar
     * alpha by updateStatusBarColor.
     */
    private float mDrawerSlideOffset = 0;
    private GestureDetector mGestureDetector;
    /**
     * When false, onFling still receives events but fires no swipe hooks.
     */
    private boolean mGestureDetectorEnabled = true;
    private Toolbar mToolbar = null;
    /**
     * Filled by setGuiCustomization on create and on every resume, then used as the title of input
     * dialogs.
     */
    protected String mDialogTitle = "";

    private ScreenOrientationDetector mScreenOrientationDetector = null;
    /**
     * Negative until the orientation detector reports for the first time; that first report only
     * seeds this value and raises no event.
     */
    private int mLastKnowScreenOrientation = -1;
    /**
     * Incremented before each getPermissions call, so the first request of this form uses code 1,
     * the next 2 and so on; it keys the permission callbacks in the controller.
     */
    private int mPermissionRequestCode = 0;
    private static double mScreenSizeInches;

    // Drawer
    private DrawerLayout mDrawer = null;
    /**
     * Created only when the layout contains a drawer_layout view; the methods that use it check
     * mDrawer for null first, and the two are set together.
     */
    private ActionBarDrawerToggleExt mToggle = null;
    private FrmModelDrawerCallback mFrmModelDrawerCallback = null;
    /**
     * Created in onCreate; a showToast call made before that finds it null and shows nothing.
     */
    private MHandler mToastHandler = null;

    /**
     * Incremented on every onResume and reset to zero in onCreate; isFirstResumed reads it.
     */
    private int mResumeCount = 0;

    /**
     * Holds this form's result and permission callbacks, the form descriptor stack and the main
     * form id; it is built in the constructor, so it exists before any lifecycle method runs.
     */
    private FrmModelController mFrmModelController;

    abstract protected boolean isAutoSyncForm();

    /**
     * Default constructor
     */
    public FrmModel() {
        super();
        // Passing this lets the controller derive form ids from the running activity and dispatch
        // lifecycle events for it.
        mFrmModelController = new FrmModelController(this);
    }

    /**
     * Load view as popup with specify padding
     * @param savedInstanceState {@link Bundle} for FW
     * @param screenPadding screen padding in pixel
     */
    protected void onCreate(Bundle savedInstanceState, int screenPadding){

        // The window is resized before the regular onCreate runs, so the popup size is in place
        // when content is set; zero or negative padding keeps the normal full window.
        if (screenPadding > 0){
            setViewAsPopup(screenPadding);
        }

        Logger.d(TAG, "FrmModel.onCreate screenPadding("+screenPadding+") "+getLocalClassName());

        onCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // After super, the steps run in a fixed order: state and permission counters are reset,
        // the keep-screen-on flag is applied, intent extras are logged, the toast handler is
        // built, colors and the default title are set, the controller's create entry point runs,
        // and the orientation detector starts last.
        super.onCreate(savedInstanceState);

        checkIfDeviceRooted();
        disableScreenCapture();

        // Init state
        mResumeCount = 0;

        // Init permission count
        mPermissionRequestCount = new HashMap<>();

        // Check display always on option
        if (AppConfig.getInstance().getIntValue("guicustomdisplayalwayson")!=0){
            // Any nonzero value of the guicustomdisplayalwayson setting keeps the screen on while
            // this form's window is visible.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Logger.d(TAG, "FrmModel.onCreate "+getLocalClassName());

        // Log form launcher extras
        Logger.d(TAG, "FrmModel.onCreate intent extra: ");
        // Each extra is logged as key->value, with Bundle.get turning the value into text through
        // string concatenation; a launch without extras logs only the header line.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            for (String key : bundle.keySet()) {
                String msg = "intent extra: "+key+"->"+bundle.get(key);
                Logger.d(TAG, msg);
            }
        }

        Logger.d(TAG, "FrmModel.onCreate pending intent extra: ");
        Bundle extra = getIntent().getExtras();
        if (extra != null){
            for (String key : extra.keySet()) {
                String msg = "pending intent extra: "+key+"->"+extra.get(key);
                Logger.d(TAG, msg);
            }
        }

        // Toast text travels in the message obj; it is parsed as HTML and reduced to plain text,
        // so markup such as bold tags is dropped rather than shown. Any failure, including an obj
        // that is not a String, is logged instead of thrown.
        mToastHandler = new MHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    String message = (String)msg.obj;

                    // API 24 added the flags overload of Html.fromHtml; older releases only offer
                    // the single-argument form.
                    if (Build.VERSION.SDK_INT >= 24) {
                        message = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY).toString();
                    } else {
                        message = Html.fromHtml(message).toString();
                    }

                    Toast.makeText(FrmModel.this, message, Toast.LENGTH_SHORT).show();
                } catch (Throwable e) {
                    Logger.e(e);
                }
            }
        };

        // Chiamare il metodo da tutti gli override di setContentView
        setGuiCustomization();

        // Init gesture detector
        initGestureDetector();

        // Set default title
        setDefaultTitle();

        // Call entry point
        mFrmModelController.frmDescriptorOnCreate();

        // Start Screen orientation listener
        enableScreenOrientationDetector();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.d(TAG, "FrmModel.onStart "+getLocalClassName());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.d(TAG, "FrmModel.onRestart "+getLocalClassName());
    }

    @Override
    protected void onResume() {
        // Each resume counts toward isFirstResumed, registers this form as the last shown one for
        // getLastShowedForm, and reapplies colors, so customization changes made while another
        // form was in front take effect here.
        super.onResume();

        // Increase the number of resume
        mResumeCount ++;

        Logger.d(TAG, "FrmModel.onResume "+ getLocalClassName());

        // Set last showed form
        mFrmModelController.setLastShownForm(this);

        // Update color
        setGuiCustomization();
        // Uses the stored drawer slide offset, so a drawer left open keeps its status bar tint
        // after the form returns.
        updateStatusBarColor();

    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, "FrmModel.onPause "+getLocalClassName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d(TAG, "FrmModel.onStop "+getLocalClassName());
    }

    @Override
    protected void onDestroy() {
        // Stops the orientation detector and dismisses any waiting dialog so neither outlives the
        // activity.
        super.onDestroy();

        // Disable screen orientation detector
        disableScreenOrientationDetector();

        // Hide eventuale wait indicator
        ProgressDialog.dismissWaitingDialog();

        // Check if i'm the main form
        String formId = mFrmModelController.getFormId(this);
        String mainForm = mFrmModelController.getMainFormId();

        Logger.d(TAG, "FrmModel.onDestroy "+formId+" ( main form is : "+mainForm+")");
        // Only the form registered as main by showForm with isFormPrimary true shuts the whole app
        // down when it is destroyed; other forms just go away.
        if (formId.equals(mainForm)) {
            // Shutdown app
            App.getInstance().shutDown();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.d(TAG, "FrmModel.onSaveInstanceState "+getLocalClassName());
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // Runs before onCreate, so when the override is on every resource this form loads resolves
        // in the language held by the langapps setting.
        if (AppLang.getInstance().isOverrideDefaultLang()) {
            // Apply specific app language
            String language = AppConfig.getInstance().getStringValue("langapps");
            super.attachBaseContext(LocalizationHelper.applyLanguageContext(newBase, language));
        } else {
            super.attachBaseContext(newBase);
        }

    }

    /**
     * Return true if form is resumed for first time, false otherwise
     */
    protected boolean isFirstResumed(){
        // True only between the first and the second onResume; after returning from a child form
        // the count is 2 and this gives false.
        return mResumeCount == 1;
    }

    /**
     * Close drawer programmatically with small delay between and close form event and open event
     */
    protected void closeDrawerMenu(){
        // The close happens 100 ms later through a handler message; mDrawer must be non-null, so
        // call this only from forms whose layout has a drawer_layout.
        MHandler handler = new MHandler() {
            @Override
            public void handleMessage(Message msg) {
                mDrawer.closeDrawer(Gravity.START);
            }
        };

        handler.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * Return true if left drawer is open, false otherwise
     */
    protected boolean isDrawerOpen(){
        // Forms without a drawer always report false.
        return (mDrawer != null) ? mDrawer.isDrawerOpen(Gravity.START) : false;
    }

    /**
     * Disable drawer indicator and show navigation arrow in toolbar
     */
    protected void hideDrawerIndicator(boolean showBackButton){
        // Does nothing without a drawer or when the indicator is already hidden, so repeated calls
        // are harmless; the drawer is also locked closed so a swipe cannot open it while the back
        // arrow shows.
        if (mDrawer != null){
            if (mToggle.isDrawerIndicatorEnabled()){

                // Hide drawer indicator
                mToggle.setDrawerIndicatorEnabled(false);

                // Block drawer swipe
                mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                // Hide home button indicator
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(showBackButton);
                    actionBar.setHomeButtonEnabled(showBackButton);

                    // Exceptions from setDefaultDisplayHomeAsUpEnabled are ignored, leaving the
                    // two settings above in effect.
                    try {
                        actionBar.setDefaultDisplayHomeAsUpEnabled(showBackButton);
                    } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * Show navigation button to open drawer panel
     */
    protected void showDrawerIndicator(){
        // Reverses hideDrawerIndicator: home-as-up is turned off first, then the hamburger
        // indicator returns and swipes may open the drawer again; it does nothing if the indicator
        // is already shown.
        if (mDrawer != null){
            if (mToggle.isDrawerIndicatorEnabled() == false){

                // Show home button indicator
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setHomeButtonEnabled(false);

                    try {
                        actionBar.setDefaultDisplayHomeAsUpEnabled(false);
                    } catch (Exception e) {
                    }
                }

                // Show drawer indicator
                mToggle.setDrawerIndicatorEnabled(true);

                // Enable drawer swipe gesture
                mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    /**
     * Hide toolbar home button back arrow
     */
    protected void hideHomeButton(){
        // Touches only the action bar; drawer lock mode and the toggle indicator are left as they
        // are.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }
    }

    /**
     * Set drawer callback
     */
    protected void setDrawerLayoutListener(final FrmModelDrawerCallback frmModelDrawerCallback) {
        // Stored for the drawer toggle listener built in setToolbarAndDrawerLayout, which forwards
        // slide, open and close events here; null stops forwarding.
        mFrmModelDrawerCallback = frmModelDrawerCallback;
    }

    /**
     * Hook run when the toolbar home or navigation button is pressed, both from
     * onOptionsItemSelected when there is no drawer and from the drawer toggle's navigation click
     * listener.
     */
    protected void onToolbarHomeClick() { }

    /**
     * Without a drawer toggle, the toolbar's back arrow arrives as the home item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With a drawer, the home item is left to the superclass; without one it goes to
        // onToolbarHomeClick and is reported as handled.
        if (item.getItemId() == android.R.id.home && mDrawer == null) {
            onToolbarHomeClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Swipe hooks called from the fling listener in initGestureDetector once distance and speed
     * pass the thresholds and the detector is enabled.
     */
    protected void onSwipeLeftToRight() { }

    protected void onSwipeRightToLeft() { }

    /**
     * Called at the end of every onActivityResult, after any registered callback has run.
     */
    protected void onActivityResultEvent(final int requestCode, final int resultCode, final Intent data) { }

    /**
     * Called only when the detector reports an orientation different from the last known one,
     * never for the first report.
     */
    protected void onScreenOrientationChanged(int newScreenOrientation) { }

    protected int getScreenOrientation(){
        // Returns -1 until the orientation detector has reported once.
        return mLastKnowScreenOrientation;
    }

    /**
     * Accepts either Configuration.ORIENTATION_PORTRAIT or a rotation in degrees, so 0 and 180
     * both count as portrait.
     */
    protected boolean iScreenOrientationPortrait(int screenOrientation){
        // Accepts both configuration orientation and rotation in degrees
        return (screenOrientation == Configuration.ORIENTATION_PORTRAIT ||
                screenOrientation == 0 ||
                screenOrientation == 180);
    }

    /**
     * Same dual check for landscape: Configuration.ORIENTATION_LANDSCAPE, 90 or 270 degrees.
     */
    protected boolean iScreenOrientationLandscape(int orientation){
        // Accepts both configuration orientation and rotation in degrees
        return (orientation == Configuration.ORIENTATION_LANDSCAPE ||
                orientation == 90 ||
                orientation == 270);
    }

    /**
     * Computes the physical diagonal from the full display size divided by the per-axis dpi.
     * Example: 1080x1920 pixels at 400 dpi on both axes gives 2.7 and 4.8 inches, and sqrt(2.7² +
     * 4.8²) is about 5.51 inches.
     */
    protected double getScreenInches() {

        // A positive value in the static field is returned as is; otherwise the size is measured
        // on each call.
        double screenSizeInches = mScreenSizeInches;

        // When measuring throws, the value returned is whatever the field held, zero or less.
        if (screenSizeInches <= 0){
            try {
                Display display = getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics ();
                display.getMetrics(outMetrics);

                Point realSize = new Point();
                display.getRealSize(realSize);
                DisplayMetrics dmetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dmetrics);

                // Real size includes system bars, so the result reflects the whole panel, not only
                // the app's area.
                float yinches = realSize.y / dmetrics.ydpi;
                float xinches= realSize.x / dmetrics.xdpi;
                double diagonalInches= Math.sqrt(Math.pow(xinches, 2) + Math.pow(yinches, 2));

                screenSizeInches = diagonalInches;
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        Logger.d(TAG, "getDisplaySize(): "+screenSizeInches);
        return screenSizeInches;
    }

    protected void updateStatusBarColor(){
        // Set status bar color according to drawer slide offset
        int alpha = (int) (mDrawerSlideOffset * 255);
        // Slide offset times 255, truncated: half open (0.5) gives alpha 127, fully open gives
        // 255, closed gives 0.
        AppGuiCustomization.getInstance().updateStatusBarColor(this, alpha);
    }

    protected void enableGestureDetector(){
        // Only the gate checked in onFling changes; the detector keeps receiving touch events
        // through dispatchTouchEvent.
        mGestureDetectorEnabled = true;
    }

    protected void disableGestureDetector(){
        mGestureDetectorEnabled = false;
    }

    /**
     * Hide keyboard if it displayed
     */
    protected void closeKeyboard(){
        // Work is posted to the main thread so callers on any thread can use it; without a focused
        // view there is no window token and nothing is hidden, and any error is swallowed.
        MUiThread.runOnMainThread(() -> {
            try {
                View view = FrmModel.this.getWindow().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) FrmModel.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            } catch (Throwable t) {
                // Ignore any error
            }
        });
    }

    /**
     * Results are matched to a callback in one of two ways. If the returned Intent carries the
     * finish-from extra, it came from a FrmModel child, so the callback is looked up by that
     * form's id as registered in showForm. Otherwise, as with the camera, gallery, file picker or
     * Bluetooth screens, the request code is used. A callback is removed after it runs, so each
     * fires at most once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Recupero il risultato dell activity precedente e lo passo al form
        if (data != null && data.hasExtra(KEY_EXTRA_FRMMODEL_FINISH_FROM)){
            // The id names the child form, not the request code, so a parent that opened several
            // forms can tell which one is returning.
            String idFormStartedActivity = data.getStringExtra(KEY_EXTRA_FRMMODEL_FINISH_FROM);

            // recupero callback inerente all activity che si sta ritornando
            FrmModelResultCallback callback = mFrmModelController.getResultCallback(idFormStartedActivity);

            if (callback != null){
                callback.onResult(requestCode, resultCode, data);
                mFrmModelController.removeResultCallback(idFormStartedActivity);
            }
        } else {
            // In questo caso siamo nell'else dell'if precedente
            FrmModelResultCallback callback = mFrmModelController.getResultCallback(requestCode);

            // A null Intent, as on many cancellations, also takes this path.
            if (callback != null){
                callback.onResult(requestCode, resultCode, data);
                mFrmModelController.removeResultCallback(requestCode);
            }
        }

        // Chiudo activity se richiesto
        if (resultCode == ACTIVITY_RESULT_CODE_CLOSE_APP){
            // Forwards the close-app code on this form's own result and finishes, so its parent
            // repeats the same step until the bottom of the stack.
            setFrmResult(ACTIVITY_RESULT_CODE_CLOSE_APP, null);
            finish();
        }

        // Always runs, whether or not a callback matched or the form is finishing.
        onActivityResultEvent(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Keeps the activity title and the support action bar title in step; before a toolbar has
        // been set the action bar may be null and only the activity title changes.
        super.setTitle(title);
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null){
                actionBar.setTitle(title);
            }
        } catch (Exception e){}
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null){
                actionBar.setTitle(titleId);
            }
        } catch (Exception e){}
    }

    /**
     * Sums the stored counts of the given permissions; permissions never requested add zero.
     * Example: CAMERA requested twice and READ_EXTERNAL_STORAGE once gives 3 for both together,
     * and an empty array gives 0.
     */
    protected int getPermissionsRequestedCount(String[] permissions){
        int totalCount = 0;
        for (int i=0; i<permissions.length; i++){
            if (mPermissionRequestCount.containsKey(permissions[i])){
                totalCount += mPermissionRequestCount.get(permissions[i]);
            }
        }
        return totalCount;
    }

    protected void checkToShowAdminAccessForm(){
        try {
            App app = App.getInstance();
            // The flag is cleared before the admin form starts, so a single request opens it once;
            // the NEW_TASK flag is set on the Intent before it is started.
            if (app.isRequiredAdminAccess()) {
                // Reimposto il flag di accesso admin
                app.setRequiredAdminAccess(false);

                // Visualizzo form abilitazione funzionalità admin
                Intent intent = new Intent(this, FrmAdminAccess.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        } catch (Exception e){
            Logger.e(e);
        }
    }

    /**
     * Locking keeps the sensor variant of the current orientation, so the 180-degree flip of the
     * same orientation stays allowed; anything not landscape, undefined included, locks to
     * portrait. Unlocking also clears FLAG_NOT_TOUCHABLE from the window and returns rotation to
     * the user's setting.
     */
    protected void lockDeviceRotation(boolean value) {
        if (value) {
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        }
    }

    public static FrmModel getLastShowedForm(){
        // Returns the form most recently registered in onResume, through the controller's static
        // accessor.
        return FrmModelController.getLastShownForm();
    }

    /**
     * Imposta il risultato FW e viene passato anche il riferimento al mForm che ha impostato il risultato.
     * Cosi' il form genitore che riceve il risultato conosce chi lo sta restituendo.
     * IMPORTANTE: Questo metodo deve essere chiamato sempre prima di invocare finish().
     */
    public void setFrmResult(final int resultCode, final Intent data){

        // A null data argument gets a fresh Intent, so the finish-from extra is always present and
        // the parent's onActivityResult can route by form id.
        Intent intent = data != null ? data : new Intent();
        String formClassName = mFrmModelController.getFormId(this);
        intent.putExtra(KEY_EXTRA_FRMMODEL_FINISH_FROM, formClassName);

        setResult(resultCode, intent);
    }

    /**
     * Chiude activity e rimuove dallo stack delle activity il form che l'ha richiamato
     */
    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish on every finish, including those triggered by showForm with
        // stackForm false, by the close-app cascade and by closeAllActivities, so the controller's
        // descriptor bookkeeping sees every form that closes.
        mFrmModelController.frmDescriptorOnFinish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try{
            // The gesture detector sees every touch first but cannot consume it; the return value
            // comes from the normal dispatch, so child views still get their touches.
            if (mGestureDetector != null){
                mGestureDetector.onTouchEvent(ev);
            }

            // Any exception during dispatch is printed and the event is reported as not handled.
            return super.dispatchTouchEvent(ev);
        } catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Override changed for set custom color Primary and Accent to calculated color
     * @param layoutResID
     */
    @Override
    public void setContentView(int layoutResID) {
        // Views can only be looked up after the layout is inflated, so accent coloring, toolbar
        // and drawer wiring and the other customization all follow the super call.
        super.setContentView(layoutResID);

        // Change primary color
        try{
            // The accent color is applied to the first child of the content frame, the root of the
            // inflated layout; if the lookup fails, coloring is skipped.
            ViewGroup view = (ViewGroup) ((ViewGroup)this.findViewById(android.R.id.content)).getChildAt(0);
            AppGuiCustomization.getInstance().applyAccentColor(view);
        } catch(Exception e){}

        // Recupero la toolbar inserendo gli eventi
        setToolbarAndDrawerLayout();

        // Setta il titolo della toolbar come da configuaqzione
        setGuiCustomization();
    }

    /**
     * Override changed for set custom color Primary and Accent to calculated color
     * @param view
     */
    @Override
    public void setContentView(View view) {

        // Imposto colore active color
        AppGuiCustomization.getInstance().applyAccentColor(view);

        // Here the view already exists, so the accent color is applied before it is attached;
        // toolbar and drawer wiring still have to follow the super call.
        super.setContentView(view);

        // Recupero la toolbar inserendo gli eventi
        setToolbarAndDrawerLayout();

        // Setta il titolo della toolbar come da configuaqzione
        setGuiCustomization();
    }

    /**
     * Override changed for set custom color Primary and Accent to calculated color
     * @param view
     * @param params
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {

        // Imposto colore active color
        AppGuiCustomization.getInstance().applyAccentColor(view);

        // Same order as the single-view variant, with the layout params handed on unchanged.
        super.setContentView(view, params);

        // Recupero la toolbar inserendo gli eventi
        setToolbarAndDrawerLayout();

        // Setta il titolo della toolbar come da configuaqzione
        setGuiCustomization();
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public View getRootView(){

        View view = null;

        try {
            // Returns the root of the layout passed to setContentView, or null when there is no
            // content yet.
            view = ((ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0));
        } catch (Exception e){}

        return view;
    }

    public void setGuiCustomization() {
        AppGuiCustomization appGuiCustomization = AppGuiCustomization.getInstance();

        String defaultDialogTitle = getResources().getString(R.string.message_dialog_title);
        // When the dialog title resource holds the literal APP_NAME placeholder, the action bar
        // title from the customization is used instead; any other resource text is used as is.
        this.mDialogTitle = (defaultDialogTitle.equals("APP_NAME")==true) ? appGuiCustomization.getActionBarTitle() : defaultDialogTitle;

        // Apply primary color
        appGuiCustomization.applyPrimaryColor(this);
    }

    public void showSyncDialog(){
        ProgressDialog.showSyncDialog(this);
    }

    // ------------------------------------------------------------------------------
    // SHOW FORM
    // ------------------------------------------------------------------------------

    public <T extends FrmModel> void showForm(Class<T> target){
        // Every showForm overload ends in the six-argument version; arguments not given default to
        // request code 0, no extras, stackForm true, isFormPrimary false and no result callback.
        showForm(target, 0, null, true, false);
    }

    /**
     * Visualizza un form e fa si che il form genitore possa
     * ricevere i risultati del form figlio attraverso il metodo
     * onResult alla chiusura del form
     * @param target
     * @param activityResult
     * @param <T>
     */
    public <T extends FrmModel> void showForm(Class<T> target, int requestCode, FrmModelResultCallback activityResult){
        showForm(target, requestCode, null, true,false, activityResult);
    }

    public <T extends FrmModel> void showForm(Class<T> target, Bundle extra){
        showForm(target, 0, extra, true, false, null);
    }

    public <T extends FrmModel> void showForm(Class<T> target, boolean stackForm){
        showForm(target, 0, null, stackForm, false);
    }

    public <T extends FrmModel> void showForm(Class<T> target, boolean stackForm, boolean isFormPrimary){
        showForm(target, 0, null, stackForm, isFormPrimary);
    }

    public <T extends FrmModel> void showForm(Class<T> target, int requestCode, Bundle extra){
        showForm(target, requestCode, extra, true, false, null);
    }

    public <T extends FrmModel> void showForm(Class<T> target, int requestCode, boolean stackForm, boolean isFormPrimary){
        showForm(target, requestCode, null, stackForm, isFormPrimary);
    }

    public <T extends FrmModel> void showForm(Class<T> target, int requestCode, Bundle extra, FrmModelResultCallback activityResult){
        showForm(target, requestCode, extra, true,false, activityResult);
    }

    public <T extends FrmModel> void showForm(Class<T> target, int requestCode, boolean stackForm, boolean isFormPrimary, FrmModelResultCallback activityResult){
        showForm(target, requestCode, null, stackForm, isFormPrimary, activityResult);
    }

    public <T extends FrmModel> void showForm(Class<T> target, int requestCode, Bundle extra, boolean stackForm, boolean isFormPrimary){
        showForm(target, requestCode, extra, stackForm, isFormPrimary, null);
    }

    /**
     * Visualizza un form e fa si che il form genitore possa
     * ricevere i risultati del form figlio attraverso il metodo
     * onResult alla chiusura del form
     * @param <T>
     * @param target
     * @param requestCode
     * @param stackForm Setta se il form corrente viene nascosto dal suo figlio o terminato.
     * Se settato a true gli passo indietro i risultati del figlio
     */
    public <T extends FrmModel> void showForm(Class<T> target, int requestCode, Bundle extra, boolean stackForm, boolean isFormPrimary, FrmModelResultCallback frmModelResultCallback){

        // Recupero l id della form da avviare
        String idForm = mFrmModelController.getFormId(target);

        // Add log
        Logger.d(TAG, "FrmModel.showForm "+ idForm, true);

        // Aggiungo result callback
        mFrmModelController.addResultCallback(idForm, frmModelResultCallback);

        // Check if form is main
        if (isFormPrimary == true){
            // The target becomes the form whose onDestroy shuts the whole app down.
            mFrmModelController.setMainFormId(idForm);

            Logger.d(TAG, "FrmModel.showForm set main form: "+idForm);
        }

        // The result callback above is stored under the target's form id even when it is null,
        // before the activity starts, so it is in place by the time the child returns.
        Intent intent = new Intent(this, target);

        // Passo estra al form
        if (extra != null){
            intent.putExtras(extra);
        }

        // Avvio l'activity
        startActivityForResult(intent, requestCode);

        // With stackForm true this form stays open and the controller records the target in its
        // descriptor stack; with false this form finishes right after the launch, and finish also
        // notifies the controller.
        if (stackForm) {
            mFrmModelController.frmDescriptorShow(target);
        } else {
            // Chiudo la form corrente
            finish();
        }

    }

    // ------------------------------------------------------------------------------

    public void showToast(final int resId){
        // A missing resource id ends in the catch and is only logged.
        try {
            Resources res = getResources();
            String text = res.getString(resId);
            showToast(text);
        } catch(Exception e){
            Logger.e(e);
        }
    }

    public void showToast(String message){

        // The message goes through the handler built in onCreate, which converts the HTML and
        // shows a short toast.
        if (mToastHandler != null){
            Message msg = mToastHandler.obtainMessage();
            msg.obj = message;
            mToastHandler.sendMessage(msg);
        }

    }

    public void showDialog(String message, String positiveButton) {
        // Negative and neutral buttons and the callback are null; the title becomes empty, which
        // the full overload turns into null.
        showDialog(message, positiveButton, null, null, null);
    }

    public void showDialog(String title, String message, String positiveButton) {
        // Here the negative and neutral buttons are passed as empty strings rather than null, and
        // there are no timeouts and no callback.
        showDialog(title, message, positiveButton, "", "", 0, 0, null);
    }

    public void showDialog(String message, String positiveButton, MessageDialog.DialogCallback dialogCallback) {
        showDialog(message, positiveButton, null, null, dialogCallback);
    }

    public void showDialog(String message, String positiveButton, String negativeButton, final MessageDialog.DialogCallback dialogCallback) {
        showDialog(message, positiveButton, negativeButton, null, dialogCallback);
    }

    public void showDialog(String message, String positiveButton, String negativeButton, String neutralButton, final MessageDialog.DialogCallback dialogCallback) {
        showDialog("", message, positiveButton, negativeButton, neutralButton, 0, 0, dialogCallback);
    }

    public void showDialog(String title, String message, String positiveButton, String negativeButton, String neutralButton, int timeoutSec, int timeoutButton, final MessageDialog.DialogCallback dialogCallback) {

        // A null, empty or whitespace-only title such as "  " becomes null before reaching
        // MessageDialog.
        if (title == null || title.trim().length() <= 0) {
            title = null; // Forzo a null per forzare l'eventuale inserimento del label da parte del soggetto chiamante
        }

        MessageDialog.showDialog(this, title, message, positiveButton, negativeButton, neutralButton, timeoutSec, timeoutButton, dialogCallback);
    }

    public void showInputDialog(String message, boolean isPasswordField, String positiveButton, String negativeButton, final MessageDialog.DialogCallback dialogCallback) {
        // Both length limits are passed as -1 to MessageDialog unchanged.
        showInputDialog(message, isPasswordField, -1, -1, positiveButton, negativeButton, dialogCallback);
    }

    public void showInputDialog(String message, boolean isPasswordField, int minLength, int maxLength, String positiveButton, String negativeButton, final MessageDialog.DialogCallback dialogCallback) {
        // Unlike showDialog, a blank title ends up as an empty string here, not null; the title
        // comes from mDialogTitle.
        String title = mDialogTitle;

        // Recupero il testo di default per il titolo del dialog
        if (title == null || title.trim().length() <= 0) {
            title = ""; // Forzo a vuoto per forzare l'eventuale inserimento del label da parte del soggetto chiamante
        }

        MessageDialog.showInputDialog(this, title, message, isPasswordField, minLength, maxLength, positiveButton, negativeButton, dialogCallback);

    }

    public void enableBluetooth(boolean useFineLocation, final FrmModelEnableBluetoothCallback frmModelEnableBluetoothCallback){

        // Coarse location is requested only when fine location is not asked for and the device
        // runs below Android 10 (Q); from Q on, fine location is requested regardless of the flag.
        final String permission = (useFineLocation==false && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ? Manifest.permission.ACCESS_COARSE_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION;

        // Outcomes reach the callback as: permission denied gives error 1, adapter turned off and
        // the user declines gives 2, no adapter gives 3; an adapter already on, or one the user
        // switches on, gives onBluetoothEnabled.
        getPermission(permission, new FrmModelRequestPermissionCallback() {
            @Override
            public void onPermissionGranted(int requestCode) {

                // Check if bluetooth available
                BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();

                if (mBTAdapter == null){
                    // Bluetooth not available on this device
                    // -> BT not supported
                    frmModelEnableBluetoothCallback.onBluetoothEnableError(3);
                } else {
                    // Bluetooth supported
                    if (mBTAdapter.isEnabled() == false){
                        // Request to user to enable bluetooth
                        FrmModelResultCallback btEnableCallback = new FrmModelResultCallback() {
                            @Override
                            public void onResult(int activityRequestCode, int activityResultCode, Intent data) {
                                // Any result other than RESULT_OK, cancellation included, counts
                                // as error 2.
                                if (activityResultCode == RESULT_OK){
                                    // Bluetooth enabled
                                    frmModelEnableBluetoothCallback.onBluetoothEnabled();
                                } else {
                                    // Need to enable bluetooth
                                    frmModelEnableBluetoothCallback.onBluetoothEnableError(2);
                                }
                            }
                        };

                        // Start system bluetooth activity
                        mFrmModelController.addResultCallback(ACTIVITY_REQUEST_CODE_ENABLE_BT_ACTIVITY, btEnableCallback);
                        // The system Bluetooth screen returns no finish-from extra, so its
                        // callback was stored under the request code, which is the key
                        // onActivityResult uses in that case.
                        Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBTIntent, ACTIVITY_REQUEST_CODE_ENABLE_BT_ACTIVITY);
                    } else {
                        // Bluetooth enabled
                        frmModelEnableBluetoothCallback.onBluetoothEnabled();
                    }
                }
            }

            @Override
            public void onPermissionDenied(int requestCode) {
                // -> BT permission denied
                frmModelEnableBluetoothCallback.onBluetoothEnableError(1);
            }
        });
    }

    /**
     * Show error message eccording to error code return by enableBluetooth method
     * @param error error code return by enableBluetooth method
     */
    public void showBluetoothErrorMessage(int error){

        String message;

        // Codes 1, 2 and 3 match those from enableBluetooth; any other value still opens a dialog,
        // with an empty message.
        if (error == 1){
            message = getString(R.string.msgBTPermission);
        } else if (error == 2){
            message = getString(R.string.msgBTOff);
        } else if (error == 3){
            message = getString(R.string.msgBTUnsupported);
        } else {
            // No error
            message = "";
        }

        showDialog(message, getString(R.string.ok));
    }

    /**
     * API to ask permission to user
     * @param permission Permission to ask
     * @param frmModelRequestPermissionCallback Callback to handle the request permission result
     */
    public void getPermission(final String permission, FrmModelRequestPermissionCallback frmModelRequestPermissionCallback){
        // Wraps the single permission in a one-element array, so it follows the same request code
        // and callback flow as several permissions.
        getPermissions(new String[]{permission}, frmModelRequestPermissionCallback);
    }

    /**
     * API to ask permission to user
     * @param permissions Array of permission to ask
     * @param frmModelRequestPermissionCallback Callback to handle the request permission result
     */
    public void getPermissions(final String[] permissions, FrmModelRequestPermissionCallback frmModelRequestPermissionCallback){

        // Increment request permission code
        this.mPermissionRequestCode++;

        // Register request permission callback
        mFrmModelController.addPermissionCallback(this.mPermissionRequestCode, frmModelRequestPermissionCallback);

        // Check if permission already granted
        if (App.checkSelfPermission(this, permissions) != PackageManager.PERMISSION_GRANTED) {

            // Check if permission is background location
            if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permissions[0]) &&
                ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])){

                // Reached only when the permissions are not all granted, the first is
                // ACCESS_BACKGROUND_LOCATION and the system asks for a rationale. An explanation
                // dialog comes first: OK leads to the system request, while cancel or the neutral
                // button reports denial without asking the system.
                MessageDialog.CompleteDialogCallback callback = new MessageDialog.CompleteDialogCallback() {
                    @Override
                    public void onNegativeButton() {
                        // The callback is removed straight away here, because no
                        // onRequestPermissionsResult will follow for this request.
                        frmModelRequestPermissionCallback.onPermissionDenied(mPermissionRequestCode);
                        mFrmModelController.removePermissionCallback(mPermissionRequestCode);
                    }

                    @Override
                    public void onNeutralButton() {
                        frmModelRequestPermissionCallback.onPermissionDenied(mPermissionRequestCode);
                        mFrmModelController.removePermissionCallback(mPermissionRequestCode);
                    }

                    // Only this button starts the system request; its outcome then arrives in
                    // onRequestPermissionsResult.
                    @Override
                    public void onPositiveButton(String inputValue) {
                        // Ask for permission
                        ActivityCompat.requestPermissions(FrmModel.this, permissions, mPermissionRequestCode);

                        //  Increment the number of request for permission
                        incPermissionRequestCount(permissions);
                    }
                };

                // The explanation uses OK and Cancel labels with the callback above.
                showDialog(getString(R.string.msgLocationPermissionExplanation), getString(R.string.ok), getString(R.string.cancel), callback);
            } else {
                // Ask for permission
                ActivityCompat.requestPermissions(this, permissions, this.mPermissionRequestCode);

                //  Increment the number of request for permission
                incPermissionRequestCount(permissions);
            }
        } else {
            // Return to client that permission is already granted
            frmModelRequestPermissionCallback.onPermissionGranted(this.mPermissionRequestCode);
        }
    }

    /**
     * Adds one per permission string in the batch. Example: requesting {CAMERA} twice and then
     * {CAMERA, RECORD_AUDIO} leaves CAMERA at 3 and RECORD_AUDIO at 1.
     */
    private void incPermissionRequestCount(String[] permissions){
        // Save number of permission requested
        for (int i=0; i<permissions.length; i++){
            if (mPermissionRequestCount.containsKey(permissions[i])){
                Integer currentCount = mPermissionRequestCount.get(permissions[i]);
                mPermissionRequestCount.put(permissions[i], ++currentCount);
            } else {
                mPermissionRequestCount.put(permissions[i], 1);
            }
        }
    }

    /**
     * Take photo
     * @param frmModelTakeOrPickPhotoCallback Callback to handle photo to user
     */
    public void takePhoto(final FrmModelTakeOrPickPhotoCallback frmModelTakeOrPickPhotoCallback){
        // Uses the back camera.
        takePhoto(false, frmModelTakeOrPickPhotoCallback);
    }

    /**
     * Take photo
     * @param frontCamera true to using front camera, false to back camera
     * @param frmModelTakeOrPickPhotoCallback Callback to handle photo to user
     */
    public void takePhoto(final boolean frontCamera, final FrmModelTakeOrPickPhotoCallback frmModelTakeOrPickPhotoCallback){

        // Get Camera permission
        getPermission(Manifest.permission.CAMERA, new FrmModelRequestPermissionCallback() {
            @Override
            public void onPermissionGranted(int requestCode) {

                try {
                    // Temporary picture folder inside the public download folder
                    File mPictureFolder = new File(AppResources.getPublicDownloadFolder(), "tmp");
                    // Captures go to a tmp folder under the public download folder, named with the
                    // current time in milliseconds so captures made one after another get
                    // different files.
                    mPictureFolder.mkdirs();

                    File tmpPhotoFile = new File(mPictureFolder, System.currentTimeMillis()+"_tmpPhoto.jpg");

                    // FileProvider hands the camera app a content URI for the file; the authority
                    // has to match a provider declared in the manifest or this call throws, which
                    // the catch below logs.
                    Uri photoURI = FileProvider.getUriForFile(FrmModel.this,
                            "com.belsaro.mdc.android.gui.gapps_gtransport.provider",
                            tmpPhotoFile);

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                    // Using front camera if is required and available
                    if (frontCamera){
                        // These extras are not part of the ACTION_IMAGE_CAPTURE contract, so
                        // whether the front camera opens depends on the camera app.
                        intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
                        intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
                    }

                    // Write and read access to the URI is granted to every activity that can
                    // handle the capture Intent, since it is not known in advance which one will
                    // run.
                    List<ResolveInfo> resInfoList=getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;

                        FrmModel.this.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    // Image taked callback
                    FrmModelResultCallback imageTakeCallback = new FrmModelResultCallback() {
                        @Override
                        public void onResult(int activityRequestCode, int activityResultCode, Intent data) {

                            // Only RESULT_OK is handled; the camera app wrote the picture through
                            // photoURI, so it is decoded from that same URI, and the temporary
                            // file is deleted and the URI grants revoked afterwards.
                            if (activityResultCode == RESULT_OK){

                                try {

                                    Bitmap orientedPhoto = getOrientedBitmap(photoURI);

                                    // A null bitmap means the content could not be decoded, and
                                    // the user sees a toast instead of the callback.
                                    if (orientedPhoto != null) {

                                        if (frmModelTakeOrPickPhotoCallback != null){
                                            frmModelTakeOrPickPhotoCallback.onPhoto(orientedPhoto);
                                        }

                                    } else {
                                        showToast("Elemento non selezionabile");
                                    }

                                    // elimino file temporaneo
                                    tmpPhotoFile.delete();

                                    // remove permission to photo uri
                                    FrmModel.this.revokeUriPermission(photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };

                    // Start take photo activity
                    mFrmModelController.addResultCallback(ACTIVITY_REQUEST_CODE_TAKE_PHOTO_ACTIVITY, imageTakeCallback);
                    // The capture screen returns no finish-from extra, so the callback stored
                    // under this request code is the one onActivityResult runs.
                    startActivityForResult(intent, ACTIVITY_REQUEST_CODE_TAKE_PHOTO_ACTIVITY);
                } catch (Exception e){
                    Logger.e(e);
                }
            }

            // When camera permission is refused, the photo callback is never called.
            @Override
            public void onPermissionDenied(int requestCode) {
                // Permission camera not granted
            }
        });
    }

    /**
     * Pick photo from sd
     * @param frmModelTakeOrPickPhotoCallback Callback to handle photo to user
     */
    public void pickPhoto(final FrmModelTakeOrPickPhotoCallback frmModelTakeOrPickPhotoCallback){

        // Get SD access permission
        getPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new FrmModelRequestPermissionCallback() {
            // Storage read permission is requested before the gallery opens; when it is refused
            // the photo callback is never called.
            @Override
            public void onPermissionGranted(int requestCode) {

                try {
                    // Photo from gallery callback
                    FrmModelResultCallback pickPhotoCallback = new FrmModelResultCallback() {
                        @Override
                        public void onResult(int activityRequestCode, int activityResultCode, Intent data) {

                            if (activityResultCode == RESULT_OK) {
                                // ACTION_GET_CONTENT returns the chosen image as the Intent's data
                                // URI.
                                Uri uriImage = data.getData();

                                try {
                                    Bitmap orientedPhoto = getOrientedBitmap(uriImage);

                                    if (orientedPhoto != null) {

                                        if (frmModelTakeOrPickPhotoCallback != null) {
                                            frmModelTakeOrPickPhotoCallback.onPhoto(orientedPhoto);
                                        }

                                    } else {
                                        showToast("Elemento non selezionabile");
                                    }

                                } catch (IOException e) {
                                    // Read or copy errors show the same toast as an image that
                                    // cannot be decoded.
                                    showToast("Elemento non selezionabile");
                                    e.printStackTrace();
                                }
                            }
                        }
                    };

                    // Start picture from sd active
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    // The image MIME filter limits the picker to images, letting the user pick
                    // from any source that offers them.
                    intent.setType("image/*");
                    mFrmModelController.addResultCallback(ACTIVITY_REQUEST_CODE_PICK_PHOTO_ACTIVITY, pickPhotoCallback);
                    startActivityForResult(intent, ACTIVITY_REQUEST_CODE_PICK_PHOTO_ACTIVITY);

                } catch (Exception e){
                    Logger.e(e);
                }
            }

            @Override
            public void onPermissionDenied(int requestCode) {

            }
        });
    }

    /**
     * Take photo or pick photo from gallery and handle by callback
     * @param front
     * @param frmModelTakeOrPickPhotoClBack
     */
    public void takeOrPickPhoto(final boolean front, final FrmModelTakeOrPickPhotoCallback frmModelTakeOrPickPhotoClBack){

        try {
            // The item ids 100 and 101 set on the list items below are what the switch uses to
            // choose camera or gallery; the dialog is dismissed before either flow starts, and any
            // other id does nothing.
            MaterialSimpleListAdapter.Callback mCB = (dialog, index, item) -> {
                dialog.dismiss();

                switch ((int) item.getId()) {
                    case 100:
                        takePhoto(front, frmModelTakeOrPickPhotoClBack);
                        break;

                    case 101:
                        pickPhoto(frmModelTakeOrPickPhotoClBack);
                        break;
                }
            };

            MaterialSimpleListAdapter myMSLAdapter = new MaterialSimpleListAdapter(mCB);
            MaterialSimpleListItem mslItemCamera = new MaterialSimpleListItem.Builder(this)
                    .id(100)
                    .content(getString(R.string.lblChooseCamera))
                    .icon(R.drawable.ic_camera_grey)
                    .backgroundColor(Color.WHITE)
                    .build();
            MaterialSimpleListItem mslItemGallery = new MaterialSimpleListItem.Builder(this)
                    .id(101)
                    .content(getString(R.string.lblChooseGallery))
                    .icon(R.drawable.ic_image_grey)
                    .backgroundColor(Color.WHITE)
                    .build();

            myMSLAdapter.add(mslItemCamera);
            myMSLAdapter.add(mslItemGallery);

            CustomDialogBuilder myBLD = new CustomDialogBuilder(this);
            myBLD.setAccentColor(AppGuiCustomization.getInstance().getAccentColor());
            myBLD.setTitle(getString(R.string.lblTitleChooseCameraOrGallery));
            myBLD.setCancelable(true);
            // The list adapter carries the click handling, so no extra listener is passed.
            myBLD.adapter(myMSLAdapter, null);
            myBLD.setNegativeButton(R.string.cancel, null);

            myBLD.show();
        } catch(Exception e){
            Logger.e(e);
        }
    }

    /**
     * Pick file
     * @param frmModelFilePickCallback Callback to handle picked file
     * @param mimeTypes mime types accepted
     */
    public void pickFile(final FrmModelFilePickCallback frmModelFilePickCallback, String[] mimeTypes){

        // No runtime permission is requested here; the document picker grants access to the URI
        // the user chooses.
        try {
            // Picked file callback
            FrmModelResultCallback pickFileCallback = new FrmModelResultCallback() {
                @Override
                public void onResult(int activityRequestCode, int activityResultCode, Intent data) {

                    if (activityResultCode == RESULT_OK) {
                        Uri uriFile = data.getData();

                        try {
                            // The picked content is copied into the app cache, so the callback
                            // gets a readable File; the callback is used without a null check, so
                            // callers must pass one.
                            File sourceFile = getTempFile(uriFile);
                            frmModelFilePickCallback.onFilePicked(sourceFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                            showToast("Elemento non selezionabile");
                        }

                    }
                }
            };

            // Start file picker activity
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // The Intent type is the wildcard, and EXTRA_MIME_TYPES then narrows the picker to the
            // types given by the caller.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

            mFrmModelController.addResultCallback(ACTIVITY_REQUEST_CODE_PICK_FILE_ACTIVITY, pickFileCallback);
            startActivityForResult(intent, ACTIVITY_REQUEST_CODE_PICK_FILE_ACTIVITY);
        } catch (Exception e){
            Logger.e(e);
        }
    }

    /**
     * Close all activity in application
     */
    public void closeAllActivities(){
        // Starts the close-app cascade from this form: it finishes with the special result code,
        // and each parent that receives it does the same.
        Intent data = new Intent();
        setFrmResult(ACTIVITY_RESULT_CODE_CLOSE_APP, data);
        finish();
    }

    /**
     * Final, so subclasses cannot change how permission results reach the stored callbacks.
     */
    @Override
    public final void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        try {
            // The first entry of the grant array decides the outcome for the whole batch. Example:
            // CAMERA granted and RECORD_AUDIO denied counts as granted. An empty array ends in the
            // catch, so neither callback method runs.
            boolean result = (grantResults[0] == PackageManager.PERMISSION_GRANTED);

            // The callback is removed after it runs, so each request code gets one answer at most.
            FrmModelRequestPermissionCallback callback = mFrmModelController.getPermissionCallback(requestCode);
            if (callback != null){
                // Return to client the ask permission result
                if (result){
                    callback.onPermissionGranted(requestCode);
                    mFrmModelController.removePermissionCallback(requestCode);
                } else {
                    callback.onPermissionDenied(requestCode);
                    mFrmModelController.removePermissionCallback(requestCode);
                }
            }

            // The action log records the first permission of the batch and the outcome used above.
            String[] logValues = {"PERMISSION: "+permissions[0], "GRANTED: "+result};
            AppActionLog.getInstance().addActionLog(AppActionLog.Action.REQUEST_PERMISSION, logValues);
        } catch (Exception e){}
    }

    private void setDefaultTitle(){
        // The empty title is set first, then the app title from the customization replaces it.
        setTitle("");

        // Recupero il titolo dell' app da displyare nella toolbar del primo form
        String title = AppGuiCustomization.getInstance().getActionBarTitle();
        setTitle(title);
    }

    /**
     * Runs from every setContentView override, since the toolbar and drawer views exist only after
     * the layout is attached; each of the three parts is wrapped on its own, so a missing view
     * skips only its part.
     */
    private void setToolbarAndDrawerLayout() {

        /**
         * Indicate toolbar elevation
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Resources res = getResources();
                float elev = res.getDimension(R.dimen.app_bar_elevation);
                // A state list animator with a single entry for the empty state set applies to
                // every state, so the app bar keeps the configured elevation instead of any
                // state-driven default.
                if (elev >= 0) {
                    AppBarLayout mToolbarLayout = (AppBarLayout) findViewById(R.id.toolbarlayout);
                    StateListAnimator stateListAnimator = new StateListAnimator();
                    stateListAnimator.addState(new int[0], ObjectAnimator.ofFloat(mToolbarLayout, "elevation", elev));
                    mToolbarLayout.setStateListAnimator(stateListAnimator);
                }
            } catch (Throwable t) {
            }
        }

        /**
         * Indicate toolbar
         */
        try {
            // The toolbar is optional; layouts without a view with the toolbar id keep the default
            // action bar handling.
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            if (mToolbar != null) {

                setSupportActionBar(mToolbar);

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }

                // A custom up-arrow drawable replaces the default home-as-up indicator.
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ab_home_as_up_indicator);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
        } catch (Throwable t) {
        }

        /**
         * Indicate drawer layout
         */
        try {
            // The drawer is looked up after the toolbar because the toggle is built with
            // getToolbar(), which is null when the layout has no toolbar.
            mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (mDrawer != null) {

                mToggle = new ActionBarDrawerToggleExt(this, mDrawer, getToolbar(), R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                mDrawer.addDrawerListener(mToggle);
                // syncState aligns the indicator with whether the drawer is currently open or
                // closed.
                mToggle.syncState();

                mToggle.setOnActionBarDrawerToggleListener(new ActionBarDrawerToggleExt.OnActionBarDrawerToggleListener() {
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {

                        Logger.d(TAG, "onDrawerSlide: "+slideOffset);

                        // The offset is stored before the status bar update because
                        // updateStatusBarColor reads it; the form's callback is told after that.
                        mDrawerSlideOffset = slideOffset;
                        updateStatusBarColor();

                        if (mFrmModelDrawerCallback != null) {
                            mFrmModelDrawerCallback.onSlide(drawerView, slideOffset);
                        }
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        if (mFrmModelDrawerCallback != null) {
                            mFrmModelDrawerCallback.onOpened(drawerView);
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        if (mFrmModelDrawerCallback != null) {
                            mFrmModelDrawerCallback.onClosed(drawerView);
                        }
                    }
                });

                // Clicks on the toolbar navigation button go to the same hook used by
                // onOptionsItemSelected.
                mToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onToolbarHomeClick();
                    }
                });
            }
        } catch (Throwable t) {
        }
    }

    private void enableScreenOrientationDetector(){

        try {
            // The first report seeds the stored orientation; later reports fire the hook only when
            // the value changes. Example: reports 0, 0, 90 raise one event, with 90.
            mScreenOrientationDetector = new ScreenOrientationDetector(this){

                @Override
                public void onScreenOrientationChanged(int newScreenOrientation) {

                    // Il primo cambio non deve fare scattare l'evento cosi' comme il primo resume
                    if (mLastKnowScreenOrientation < 0) {
                        mLastKnowScreenOrientation = newScreenOrientation;
                    } else if (mLastKnowScreenOrientation != newScreenOrientation) {
                        mLastKnowScreenOrientation = newScreenOrientation;
                        Logger.d(TAG, "Orientation changed: "+newScreenOrientation);

                        // Propago l'evento all'activity
                        FrmModel.this.onScreenOrientationChanged(newScreenOrientation);
                    }

                }
            };

            // Attivo screen orientaion detector
            mScreenOrientationDetector.enable(getWindowManager().getDefaultDisplay());
        } catch (Exception e) {
            e.printStackTrace();

            Logger.e("setOrientationChangeListener error ("+e.getMessage()+")");
        }

    }

    private void disableScreenOrientationDetector(){
        try {
            // If the detector was never created, the call fails and the error is ignored.
            mScreenOrientationDetector.disable();
        } catch(Exception e) {}
    }

    private void initGestureDetector() {

        GestureDetector.SimpleOnGestureListener listener=new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                // The listener always returns the superclass result, so the fling is observed but
                // never consumed.
                if (mGestureDetectorEnabled == true){
                    final float sensitity = MIN_SENSITY_TO_DETECT_SWIPE;

                    // Only horizontal speed is tested, so a fast diagonal fling can count as a
                    // swipe as long as the horizontal distance passes too.
                    if (Math.abs(velocityX) > MIN_VELOCITY_TO_DETECT_SWIPE) {

                        // Example: down at x=500, up at x=300, velocityX -7000 gives a distance of
                        // 200 and a speed above 6000, so onSwipeRightToLeft runs.
                        if ((e1.getX() - e2.getX()) > sensitity) {
                            // right to left swipe
                            onSwipeRightToLeft();
                        }
                        else if ((e2.getX() - e1.getX()) > sensitity) {
                            // left to right swipe
                            onSwipeLeftToRight();
                        }
                    }
                }

                return super.onFling(e1, e2, velocityX, velocityY);
            }
        };

        mGestureDetector = new GestureDetector(this, listener);
        // Re-enables swipes each time the detector is rebuilt.
        mGestureDetectorEnabled = true;
    }

    /**
     * Set screen like popup with specify screenPadding
     * @param screenPadding padding in pixel
     */
    private void setViewAsPopup(int screenPadding){
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        final Window win = super.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        // The padding is taken off each dimension once in total: a 1080x1920 display with padding
        // 100 gives a 980x1820 window. Alpha stays opaque while dimAmount is set to 0.5.
        params.height = height - screenPadding;
        params.width = width - screenPadding;
        params.alpha = 1.0f;
        params.dimAmount = 0.5f;
        win.setAttributes(params);
    }

    /**
     * Content URIs take their name from the resolver's DISPLAY_NAME column; other schemes, or a
     * query that returns nothing, fall back to the last path segment. Example: a path ending in
     * /docs/photo.jpg gives photo.jpg.
     */
    public String getFileName(Uri uri) {

        String result = null;

        if (uri.getScheme().equals("content")) {

            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        }

        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }

        return result;
    }

    /**
     * Root device check, currently no-op
     */
    private void checkIfDeviceRooted(){
    }

    /**
     * Disable screen capture, currently no-op
     */
    private void disableScreenCapture(){
    }

    /**
     * Decode the picture and rotate it according to its EXIF orientation
     */
    private Bitmap getOrientedBitmap(final Uri pictureFileUri) throws IOException{

        // Returns null for a null URI and also when BitmapFactory cannot decode the content, which
        // callers turn into a toast.
        if (pictureFileUri == null)
            return null;

        Bitmap photo = null;

        try {
            ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(pictureFileUri, "r", null);
            // The bitmap is decoded straight from the descriptor, and the EXIF data is then read
            // from a cache copy of the same content.
            FileInputStream fis = new FileInputStream(fd.getFileDescriptor());

            photo = BitmapFactory.decodeStream(fis);
            fis.close();

            File tmpFile = getTempFile(pictureFileUri);

            ExifInterface exif = new ExifInterface(tmpFile);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Only the plain 90, 180 and 270 degree EXIF orientations rotate the bitmap; normal,
            // missing or mirrored values leave it as decoded.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    photo = BitmapUtils.rotateBmp(photo, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    photo = BitmapUtils.rotateBmp(photo, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    photo = BitmapUtils.rotateBmp(photo, 270);
                    break;
            }
        } catch (IOException e) {
            // An IOException after decoding still returns the bitmap, just without rotation.
            e.printStackTrace();
        }

        return photo;
    }

    /**
     * Copy the content of the uri into a file in the app cache folder
     */
    private File getTempFile(Uri pictureFileUri) throws IOException{

        // Dall'uri devo recuperare un stream da cui leggere il fd per l'immagine (file)
        ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(pictureFileUri, "r", null);

        // The content is read through a descriptor from the content resolver, so file, content and
        // document URIs are all copied the same way.
        FileInputStream fis = new FileInputStream(fd.getFileDescriptor());

        // ora devo copiare il file in una cartella temporanea dell applicazione
        byte[] buf = new byte[8192];
        int len;
        File tempFile;

        // Keep only the last path segment so the file stays inside the cache folder
        tempFile = new File(getCacheDir(), new File(getFileName(pictureFileUri)).getName());

        // Copies in 8 KB chunks until read returns -1; an existing cache file with the same name
        // is overwritten, so two picks with equal names share one file.
        OutputStream os = new FileOutputStream(tempFile);
        while ((len = fis.read(buf)) != -1) {
            os.write(buf, 0, len);
        }
        os.flush();
        try {
            os.close();
        } catch (IOException io) {
            io.printStackTrace();
        }

        return tempFile;
    }

}
