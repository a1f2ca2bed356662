/*
 * Keeps the single Application object in a static field set in onCreate, so getInstance returns
 * null until the system has created it. startup and shutDown bracket the running state that
 * imRunning reports, and must be called in that order. The remaining members are small device
 * helpers (id, network, private files, permissions) and flags that screens set and read across
 * activity lifetimes. Only the reopen set is guarded by synchronized. All flags are plain fields,
 * so they return to their defaults when the process restarts.
 */
package com.belsaro.mdc.android.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.messaging.FrBaseRegistration;
import com.google.firebase.FirebaseApp;

import java.util.HashSet;
import java.util.Set;

/**
 * The Application of the app (android:name in the manifest). It is reachable from everywhere
 * through getInstance, starts the app's parts when the splash form calls startup, and holds the
 * process-wide flags: the questionnaire asked for from outside, the questionnaires to reopen and
 * the admin access request.
 */
public class App extends Application {

    private static final String TAG = "APP";

    private static App instance = null;

    /**
     * Set last in startup, so a startup that throws leaves it false.
     */
    private boolean mIsRunning = false;

    /** Questionnaire asked for by another app or a link (FrmStartSplash); 0 when none */
    private int mExternalIdq = 0;

    /** Questionnaire to open again at the next dashboard start; 0 or -1 when none */
    private int mForceReopenQuestionnaireIdq = 0;

    /** Questionnaires to enter from scratch (no draft) the next time they are opened */
    private final Set<Integer> mForceReopenQuestionnaireIdqSet = new HashSet<>();

    /**
     * Process-wide request flag; it is not stored, so it is false again after a process restart.
     */
    private boolean mRequiredAdminAccess = false;

    /**
     * Returns the field written in onCreate; nothing is created lazily here.
     */
    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so everything called from here on, and every later caller, can use
        // getInstance.
        instance = this;
        // Firebase from the build's settings (res/values/google_services.xml), as its provider starts it on a device
        FirebaseApp.initializeApp(this);
    }

    /**
     * Starts the app's parts, in this order: the logger, the initial data from the assets, the
     * database (created from AppDb's schema on first start, upgraded by AppDb.onUpgrade when
     * older), the settings read from it, the login session, push registration and
     * the background scheduler, and the busy flag.
     *
     * The parameter is the starting form (FrmStartSplash).
     */
    public void startup(FrmModel frmModel) {
        Logger.init(this);
        Logger.d(TAG, "startup");

        // Initial data from the assets, before the database is opened
        AppDefault.init();

        // A null AppDb means the database could not be opened. startup stops with an exception
        // before settings or login are touched, and mIsRunning stays false.
        if (AppDb.getInstance() == null) {
            throw new IllegalStateException("Unable to open the database");
        }
        // AppConfig and AppLogin read from the database, so they come after the null check above.
        AppConfig.getInstance().reload();
        AppLogin.getInstance().init();
        // The build's app-bar choice is the default until the server's config sets the key
        if (AppConfig.getInstance().getStringValue("guicustomenableappbar").isEmpty()) {
            AppConfig.getInstance().setValue("guicustomenableappbar", com.belsaro.mdc.android.gui.BuildConfig.ENABLE_APP_BAR);
        }

        // Push registration and the periodic jobs (profile upload, metrics, IP info)
        FrBaseRegistration.getInstance(this).startRegistration();
        AppBackgroundScheduler.getInstance().start();

        AppStatus.init();

        mIsRunning = true;
        Logger.d(TAG, "startup done");
    }

    /**
     * Stops what startup started and closes the database; the next startup opens it again.
     */
    public void shutDown() {
        Logger.d(TAG, "shutDown");
        // Registration and the scheduler are stopped before the database is closed.
        FrBaseRegistration.getInstance(this).stopRegistration();
        AppBackgroundScheduler.getInstance().stop();
        AppDb appDb = AppDb.getInstance();
        // Null when the database was never opened.
        if (appDb != null) {
            appDb.close();
        }
        mIsRunning = false;
    }

    /**
     * True between startup and shutDown.
     */
    public boolean imRunning() {
        return mIsRunning;
    }

    /**
     * The Android id of the device (Settings.Secure.ANDROID_ID); "" when there is none.
     */
    public String getDeviceId_2() {
        // Settings.Secure.getString can return null; mapping it to "" spares callers a null check.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId != null ? androidId : "";
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both count as
        // offline.
        NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when the app's private files folder holds a file of this name.
     */
    public boolean fileExists(String fileName) {
        // getFileStreamPath resolves the name inside the app's private files folder and rejects
        // names that contain a path separator.
        return getFileStreamPath(fileName).exists();
    }

    /**
     * PERMISSION_GRANTED when every permission is granted, otherwise PERMISSION_DENIED.
     */
    public static int checkSelfPermission(Context context, String... permissions) {
        // Returns at the first permission not granted. An empty list returns PERMISSION_GRANTED.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return PackageManager.PERMISSION_DENIED;
            }
        }
        return PackageManager.PERMISSION_GRANTED;
    }

    public int getExternalIdq() {
        return mExternalIdq;
    }

    public void setExternalIdq(int idq) {
        mExternalIdq = idq;
    }

    public void resetExternalIdq() {
        mExternalIdq = 0;
    }

    public int getForceReopenQuestionnaireIdq() {
        return mForceReopenQuestionnaireIdq;
    }

    public void setForceReopenQuestionnaireIdq(int idq) {
        mForceReopenQuestionnaireIdq = idq;
    }

    /**
     * Several threads use the set, so its three accessors synchronize on this App. Adding an idq
     * that is already present changes nothing.
     */
    public synchronized void addForceReopenQuestionnaireIdq(int idq) {
        mForceReopenQuestionnaireIdqSet.add(idq);
    }

    public synchronized boolean isForceReopenQuestionnaireIdq(int idq) {
        return mForceReopenQuestionnaireIdqSet.contains(idq);
    }

    public synchronized void removeForceReopenQuestionnaireIdq(int idq) {
        mForceReopenQuestionnaireIdqSet.remove(idq);
    }

    public boolean isRequiredAdminAccess() {
        return mRequiredAdminAccess;
    }

    public void setRequiredAdminAccess(boolean requiredAdminAccess) {
        mRequiredAdminAccess = requiredAdminAccess;
    }
}
