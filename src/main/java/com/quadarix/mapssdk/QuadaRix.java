package com.quadarix.mapssdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.quadarix.livesdk.LiveDataManager;
import com.quadarix.mapssdk.errors.APIKeyInvalidException;
import com.quadarix.mapssdk.errors.MIError;
import com.quadarix.mapssdk.errors.QuadaRixException;
import com.mapspeople.micommon.MIGroup;
import com.mapspeople.micommon.MILocationSource;
import com.mapspeople.micommon.MILocationStatus;
import com.mapspeople.micommon.MITextProperty;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Core singleton class for QuadaRix Android SDK, exposing core static methods.
 *
 * @see #setOnQuadaRixReadyListener
 */
@SuppressWarnings({"unused", "BooleanMethodIsAlwaysInverted"})
public final class QuadaRix {

    static final String logTag = "QuadaRix";
    static {
        NativeLibraryLoader.loadLibrary("micommon");
    }

    static final String apiKeyNotSetMessage = logTag + " Error: QuadaRix API Key hasn't been set!";
    static final String languageNotSetMessage = logTag + " Error: QuadaRix SDK language hasn't been set!";
    /*package*/ static volatile QuadaRix instance = null;

    /*package*/ static QuadaRix getInstance() {
        if (instance == null) {
            synchronized (QuadaRix.class) {
                if (instance == null) {
                    instance = new QuadaRix();
                }
            }
        }
        return instance;
    }

    /*package*/ static QuadaRix peekInstance() {
        return instance;
    }

    /**
     * Method use to get the version of the SDK.
     *
     * @return String with the SDK version
     */
    public static String getSDKVersion() {
        return "3.7.1";
    }

    /**
     * Method use to get the version code of the SDK.
     *
     * @return int with the SDK version code
     */
    public static int getSDKVersionCode() {
        return 392;
    }

    /**
     * This function will initialize the QuadaRix SDK.
     * When initializing QuadaRix a valid APIKey need to be provided,
     * when initialized QuadaRix will start trying to load the configuration for the APIKey.
     *
     * @param appContext - Application context
     * @param apiKey     - QuadaRix authorization token
     * @return returns <b>true</b> if QuadaRix was initialized correctly, otherwise <b>false</b>
     */
    public static boolean initialize(Context appContext, String apiKey) {
        final QuadaRix miController = QuadaRix.getInstance(); // instantiate QuadaRix

        // Cache Directory Setups
        FileCache.init(appContext);
        FileCache.initOfflineData(appContext, "offline-data", "offline-data");

        // The key is stored and the file cache is set up before the already-started check. A
        // repeated initialize call therefore still replaces the stored key, even though it returns
        // early.
        ApiKeyStore.setApiKey(apiKey);

        if (isStarted()) {
            if (dbglog.isDeveloperMode()) {
                dbglog.LogW(logTag, "initialize(): Already called!");
            }
            return true;
        }

        miController.setState(STATE_INITIALIZING, true);

        // In developer mode, a context that is not an Application and does not resolve to one is
        // rejected. Only a weak reference is kept afterwards.
        if (dbglog.isDeveloperMode() && !(appContext instanceof Application) && !(appContext.getApplicationContext() instanceof Application)) {
            throw new QuadaRixException(dbglog.GENERAL_TAG + "initialize(): appContext is not an Application context");
        }

        miController.applicationContextRef = new WeakReference<>(appContext);

        // Compare the stored SDK version with the current one
        String currentSDKVersion = getSDKVersion();
        int currentSDKVersionCode = getSDKVersionCode();

        SharedPreferences preferences = appContext.getSharedPreferences("com.quadarix.mapssdk.SettingsSharedPreferences", Context.MODE_PRIVATE);
        String lastSDKVersion = preferences.getString("MISDKVersion", null);
        int lastSDKVersionCode = preferences.getInt("MISDKVersionCode", 0);

        boolean shouldClearCache = false;
        // The cache is cleared only when a version was stored before, the version string differs,
        // and the code is higher. For example, a stored "3.7.0" with code 391 followed by 392
        // clears it. A downgrade, or a first run with nothing stored, keeps it.
        if(lastSDKVersion != null && lastSDKVersionCode != 0) {
            boolean versionDiffers = !lastSDKVersion.contentEquals(currentSDKVersion);
            boolean versionIsNewer = currentSDKVersionCode > lastSDKVersionCode;
            if(versionDiffers && versionIsNewer){
                shouldClearCache = true;
            }
        }

        if(shouldClearCache){
            // Giving the file cache an empty key is how this path invalidates data cached by the
            // previous SDK version.
            FileCache.getInstance().setCacheKey("");
        }

        SdkVersionStore.saveSdkVersion(appContext, getSDKVersion(), getSDKVersionCode());

        // Component callbacks
        miController.configManager = new DeviceSettings(appContext);
        miController.componentCallbacks = new ComponentCallbacksHandler();
        miController.applicationContextRef.get().registerComponentCallbacks(miController.componentCallbacks);

        // Init our containers
        miController.solutions = new HashMap<>(1);
        miController.appConfigs = new HashMap<>(1);
        miController.venueCollections = new HashMap<>(1);
        miController.buildingCollections = new HashMap<>(1);
        miController.categoryCollections = new HashMap<>(1);
        miController.userRolesByKey = new HashMap<>(1);
        miController.graphCollections = new HashMap<>(1);
        miController.dataSets = new HashMap<>(1);

        miController.query = new MPQuery.Builder().build();
        miController.filter = new MPFilter.Builder()
                .setMapExtend(new MapExtend(new LatLng(0.0, 0.0), new LatLng(0.0, 0.0)))
                .setFloorIndex(0)
                .build();

        // Listener lists left over from an earlier session are discarded, so a re-initialized SDK
        // starts with no listeners.
        if (miController.syncReadyListeners != null) {
            miController.syncReadyListeners.clear();
            miController.syncReadyListeners = null;
        }

        if (miController.locationsListeners != null) {
            miController.locationsListeners.clear();
            miController.locationsListeners = null;
        }

        if (miController.positionListeners != null) {
            miController.positionListeners.clear();
            miController.positionListeners = null;
        }

        if (miController.apiKeyErrorListener != null) {
            miController.apiKeyErrorListener = null;
        }

        miController.applyApiKey(apiKey);

        MPDataSetCacheManager.getInstance().addMPDataSetCacheSyncListener((dataSetCache, newSyncStatus) -> miController.onDataSetCacheSync(dataSetCache, newSyncStatus));

        if (isOnline() && miController.dataSetCache != null && MPDataSetCacheManager.getInstance().isScopeOutdated(miController.dataSetCache)) {
            MPDataSetCacheManager.getInstance().updateCachingScope(Collections.singletonList(miController.dataSetCache), MPDataSetCacheScope.BASIC);
        }

        //Setup the location service
        miController.locationService = LocationManager2.getInstance();

        // Instantiate the loaders
        miController.appConfigLoader = new AppConfigLoader();
        miController.solutionLoader = new SolutionLoader();
        miController.venueLoader = new VenueLoader();
        miController.buildingLoader = new BuildingLoader();
        miController.categoryLoader = new CategoryLoader();
        miController.userRoleLoader = new UserRolesLoader();
        miController.graphLoader = new GraphLoader();
        miController.dataSetLoader = new DataSetLoader();

        OnResultReadyListener resolvedListener = error -> miController.onGatewayReady(true, error);
        miController.setState(STATE_RESOLVING_GATEWAY, true);

        if (!MPConnectivityUtils.isOnline()) {
            if (dbglog.isDeveloperMode()) {
                dbglog.LogI(logTag, "Device is offline - skipping gateway resolving");
            }
            // Offline start-up skips the gateway and continues directly with the solution load.
            resolvedListener.onResultReady(null);
        } else {
            new GatewayResolver(gatewayConfig -> resolveGateway(resolvedListener, gatewayConfig), miController.applicationContextRef.get()).start();
        }

        LiveDataManager.initialize(appContext);

        return true;
    }

    private void onGatewayReady(boolean initialData, MIError resolveError) {
        loadSolution(solutionError -> onSolutionReady(initialData, solutionError));
    }

    private void onSolutionReady(boolean initialData, MIError solutionError) {
        // apply solution settings
        if (getSolution() != null) {
            LanguageManager lm = LanguageManager.getInstance();
            lm.solution = getSolution();
            if (lm.solution.getDefaultLanguage() != null) {
                lm.changeLanguage(lm.currentLanguage, lm.solution.getDefaultLanguage());
            }
        }

        OnResultReadyListener initHandler = gatewayError -> onInitComplete(initialData, gatewayError);

        // Initialise LanguageManager
        LanguageManager.init(getApplicationContext());

        // Set onLanguageDidChangeListener
        LanguageManager lm = LanguageManager.getInstance();
        if (!lm.didChangeListeners.contains(languageDidChangeListener)) {
            lm.didChangeListeners.add(languageDidChangeListener);
        }

        // Set onLanguageWillChangeListener
        lm = LanguageManager.getInstance();
        if (!lm.willChangeListeners.contains(languageWillChangeListener)) {
            lm.willChangeListeners.add(languageWillChangeListener);
        }

        initHandler.onResultReady(null);

        LanguageManager.getInstance().applyPendingLanguage();
    }

    /**
     * <p>Returns the first registered MapControl or null if none currently exists</p>
     *
     * @return MapControl or null
     */
    private MapControl getMapControl() {
        if (mapControls != null) {
            return mapControls.get(0);
        }
        return null;
    }

    // API KEY

    /**
     * This function will set the API key,
     * and reset the loaded data when a new different key is set.
     *
     * @param currentApiKey - quadaRix API Key, used for all transactions with the QuadaRix backend.
     *                      quadaRix authentication key must be set to enable data fetch
     * @return Returns <b>true</b> if the given APIKey was accepted, otherwise <b>false</b>
     */
    public static boolean setAPIKey(String currentApiKey) {
        if (!Preconditions.checkInitialized(QuadaRix::warnSetApiKey)) {
            return false;
        }
        if (isSynchronizingContent()) {
            if (dbglog.isDeveloperMode()) {
                dbglog.LogW(logTag, "setAPIKey(): Can't set the API key while synchronizing data");
            }
            return false;
        }
        return instance.applyApiKey(currentApiKey.toLowerCase(Locale.ROOT));
    }

    private static void warnSetApiKey() {
        if (dbglog.isDeveloperMode()) {
            dbglog.LogW(logTag, "setAPIKey: QuadaRix not initialized");
        }
    }

    private boolean applyApiKey(String currentApiKey) {
        // Keys are compared and stored in lower case, so "ABC" and "abc" count as the same key.
        currentApiKey = currentApiKey.toLowerCase(Locale.ROOT);
        String offlineApiKey = OfflineSettings.getApiKey();

        // This check throws only in developer mode. In other builds a key that does not match the
        // bundled offline data is still accepted.
        if (!TextUtils.isEmpty(offlineApiKey) && !currentApiKey.equalsIgnoreCase(offlineApiKey)) {
            if (dbglog.isDeveloperMode()) {
                throw new APIKeyInvalidException(dbglog.GENERAL_TAG + "setAPIKey(): QuadaRix was initialised with a API Key that does not correspond to the bundled offline data");
            }
        }
        String oldApiKey = apiKey;
        // The loaders and locations reset when no key was set before, or when the new key differs
        // from a non-empty old one. Setting the same key again changes nothing.
        if (oldApiKey == null || (!TextUtils.isEmpty(oldApiKey) && !currentApiKey.equalsIgnoreCase(oldApiKey))) {
            // The location cache is cleared for the new key before apiKey is replaced. The data
            // set cache and the listeners are updated after it, so they see the new key.
            resetLocationsFor(currentApiKey);
            apiKey = currentApiKey;
            updateDataSetCache(currentApiKey);
            onApiKeyChanged(currentApiKey, oldApiKey);
        }
        return true;
    }

    /**
     * This function will return the API key.
     *
     * @return - return the quadaRix APIKey
     */
    public static String getAPIKey() {
        if (!Preconditions.isInitialized()) {
            return "";
        }

        String key = apiKey;
        if (dbglog.isDeveloperMode()) {
            dbglog.Assert(!TextUtils.isEmpty(key), apiKeyNotSetMessage);
        }
        return TextUtils.isEmpty(key) ? "" : key;
    }

    /**
     * @return - the quadaRix APIKey, or an empty string when it hasn't been set
     */
    /*package*/ static String getApiKeyValue() {
        return getApiKeyOrEmpty();
    }

    private static String getApiKeyOrEmpty() {
        String key = apiKey;
        return key != null ? key : "";
    }

    /**
     * Sets the Google API Key for usage of Google API:s, such as Directions and Geocoding
     *
     * @param apiKey GoogleAPIKey
     */
    public static void setGoogleAPIKey(String apiKey) {
        if (!Preconditions.isInitialized()) {
            return;
        }

        instance.googleApiKey = apiKey;
    }

    /**
     * Get the Google API Key for usage of Google API:s, such as Directions and Geocoding
     *
     * @return GoogleAPIKey
     */
    public static String getGoogleAPIKey() {
        if (!Preconditions.isInitialized()) {
            return "";
        }

        return instance.googleApiKey;
    }

    // LANGUAGE

    /**
     * Sets the Language of the SDK
     *
     * @param language input as language code as ISO 639
     * @return a valid language has been received
     */
    public static boolean setLanguage(final String language) {
        if (!Preconditions.checkArgument(!TextUtils.isEmpty(language), "Given value cannot be null or an empty string")) {
            return false;
        }
        return LanguageManager.getInstance().setLanguage(language);
    }

    /**
     * Returns the language code of the current SDK language defined in ISO 639
     *
     * @return language code in string format
     */
    public static String getLanguage() {
        return LanguageManager.getInstance().getLanguage();
    }

    /**
     * Returns the default language code of the current solution defined in ISO 639
     *
     * @return language code in string format
     */
    public static String getDefaultLanguage() {
        LanguageManager lm = LanguageManager.getInstance();
        if (lm.solution == null) {
            if (dbglog.isDeveloperMode()) {
                dbglog.LogW(LanguageManager.TAG, "Solution has not been set on the MPLanguageManager - No default language");
            }
            return null;
        }
        return lm.solution.getDefaultLanguage();
    }

    /**
     * Returns the available languages of the current solution.
     * Language codes are defined in ISO 639
     *
     * @return List of language codes
     */
    public static List<String> getAvailableLanguages() {
        LanguageManager lm = LanguageManager.getInstance();
        if (lm.solution == null) {
            if (dbglog.isDeveloperMode()) {
                dbglog.LogW(LanguageManager.TAG, "Solution has not been set on the MPLanguageManager - No available languages");
            }
            return null;
        }
        if (lm.solution.getAvailableLanguages() != null) {
            return Utils.copyList(lm.solution.getAvailableLanguages());
        }
        return null;
    }

    /**
     * Returns the available default languages
     *
     * @return List of language codes
     */
    public static List<String> getAvailableDefaultLanguages() {
        LanguageManager lm = LanguageManager.getInstance();
        List<String> defaultLanguages = new ArrayList<>();
        // The device language, when known, comes first and "en" always comes last, so the list has
        // one or two entries.
        if (lm.preferences != null) {
            defaultLanguages.add(lm.preferences.getDeviceLanguage());
        }
        defaultLanguages.add("en");
        return defaultLanguages;
    }

    /*package*/
    static String getCurrentLanguage() {
        return LanguageManager.getInstance().getLanguage();
    }

    /**
     * Get Locale language settings based on language code
     *
     * @return Locale configuration
     */
    public static Locale getLocale() {
        LanguageManager lm = LanguageManager.getInstance();
        if (lm.locale == null) {
            if (lm.currentLanguage == null) {
                if (dbglog.isDeveloperMode()) {
                    throw new QuadaRixException(dbglog.GENERAL_TAG + "getLocale(): the SDK language hasn't been set yet");
                }
            }
            // Outside developer mode the locale is still built, from the default language when
            // no language has been set.
            lm.locale = new Locale(lm.getLanguage());
        }
        return lm.locale;
    }

    /**
     * Sets the network options used by the SDK.
     *
     * @param networkOptions QuadaRix network options
     */
    public static void setNetworkOptions(MPNetworkOptions networkOptions) {
        QuadaRix.networkOptions = networkOptions;
        UrlClient.setNetworkOptions(networkOptions);
    }

    /*package*/ static final int STATE_NOT_INITIALIZED = 0;
    /*package*/ static final int STATE_INITIALIZING = 1;
    /*package*/ static final int STATE_RESOLVING_GATEWAY = 2;
    /*package*/ static final int STATE_INITIALIZED = 3;
    /*package*/ static final int STATE_INITIALIZE_FAILED = 4;
    /*package*/ static final int STATE_DATA_SYNCHRONIZING = 5;
    /*package*/ static final int STATE_READY = 6;

    private static final Object stateLock = new Object();

    /*package*/ volatile int state = STATE_NOT_INITIALIZED;

    private static OnQuadaRixReadyListener readyListener;

    /**
     * Sets the state of QuadaRix, and calls the ready listener (once)
     * when the ready state is reached.
     *
     * @param newValue is the new state for QuadaRix
     */
    private void setState(int newValue, boolean updateStateFlags) {
        // The ready listener runs inside stateLock and is cleared afterwards. Each registered
        // listener fires at most once, on the first move into READY.
        synchronized (stateLock) {
            final int oldValue = this.state;
            if (oldValue != newValue) {
                this.state = newValue;
                if (updateStateFlags) {
                    notifyStateChanged(newValue, oldValue);
                }

                if (newValue == STATE_READY) {
                    if (readyListener != null) {
                        readyListener.onQuadaRixReady();
                        readyListener = null;
                    }
                }
            }
        }
    }

    /**
     * This function returns a flag indicating whether the {@link #initialize(Context, String)} method has been called yet.
     *
     * @return true if {@link #initialize(Context, String)} has already been called at this point
     */
    public static boolean isInitialized() {
        if (!Preconditions.checkInitialized(QuadaRix::warnIsInitialized)) {
            return false;
        }
        return true;
    }

    private static void warnIsInitialized() {
        if (dbglog.isDeveloperMode()) {
            dbglog.LogW(logTag, "isInitialized: QuadaRix not initialized");
        }
    }

    /*package*/
    static boolean isStarted() {
        // This requires that getInstance has already run. With a null instance it fails instead of
        // returning false.
        return instance.state > STATE_NOT_INITIALIZED;
    }

    public static boolean hasSynchronizeContentBeenCalled() {
        if (!Preconditions.checkInitialized(QuadaRix::warnHasSynchronizeContentBeenCalled)) {
            return false;
        }

        int state = instance.state;
        // The result is true only for the synchronizing and ready states, meaning after a
        // synchronization has begun.
        return state != STATE_NOT_INITIALIZED
                && state != STATE_INITIALIZING
                && state != STATE_RESOLVING_GATEWAY
                && state != STATE_INITIALIZED
                && state != STATE_INITIALIZE_FAILED;
    }

    private static void warnHasSynchronizeContentBeenCalled() {
        if (dbglog.isDeveloperMode()) {
            dbglog.LogW(logTag, "hasSynchronizeContentBeenCalled: QuadaRix not initialized");
        }
    }

    /*package*/
    static boolean isInitializing() {
        if (!Preconditions.isInitialized()) {
            return false;
        }

        int state = instance.state;
        // This covers only the waiting stages after the gateway starts, STATE_INITIALIZING
        // excluded.
        return state == STATE_RESOLVING_GATEWAY || state == STATE_INITIALIZED;
    }

    /*package*/
    static boolean isInitializedState() {
        if (!Preconditions.isInitialized()) {
            return false;
        }
        return instance.state == STATE_INITIALIZED;
    }

    /**
     * This function returns a flag indicating whether the QuadaRix SDK is currently synchronizing data.
     *
     * @return True if the QuadaRix SDK is currently synchronizing data
     */
    public static boolean isSynchronizingContent() {
        if (!Preconditions.checkInitialized(QuadaRix::warnIsSynchronizing)) {
            //noinspection UnnecessaryReturnStatement
            return false;
        }

        return instance.state == STATE_DATA_SYNCHRONIZING;
    }

    private static void warnIsSynchronizing() {
        if (dbglog.isDeveloperMode()) {
            dbglog.LogW(logTag, "isSynchronizingContent: QuadaRix not initialized");
        }
    }

    /**
     * This function returns a flag indicating whether QuadaRix has been configured and is ready to use.
     *
     * @return True if QuadaRix has been configured and is ready to use
     */
    public static boolean isReady() {
        if (!Preconditions.checkInitialized(QuadaRix::warnIsReady)) {
            //noinspection UnnecessaryReturnStatement
            return false;
        }

        return instance.state == STATE_READY;
    }

    private static void warnIsReady() {
        if (dbglog.isDeveloperMode()) {
            dbglog.LogW(logTag, "isReady: QuadaRix not initialized");
        }
    }

    /**
     * Synchronize Content, available Locations in the current solution.
     * When the returned result doesn't have any errors from the back-end gives a <b>true</b> otherwise <b>false</b>
     *
     * @param listener the result when the content begins to synchronize. Will not hold the result of the data itself
     * @return True when the startSynchronization start is initiated. False if any errors occurs during the synchronization initiation.
     */
    public static boolean synchronizeContent(OnSyncDataReadyListener listener) {
        if (!Preconditions.isInitialized()) {
            return false;
        }

        if (dbglog.isDeveloperMode()) {
            dbglog.LogW(logTag, "synchronizeContent()");
        }

        return instance.startSynchronization(listener);
    }

    /*package*/ final boolean startSynchronization(OnSyncDataReadyListener listener) {
        String logMessage = null;
        MIError syncError = null;
        final int state = this.state;
        switch (state) {
            case STATE_INITIALIZING:
            case STATE_RESOLVING_GATEWAY:
            case STATE_INITIALIZED:
                logMessage = "synchronizeContent: QuadaRix is still initializing, setting up a listener for when it's done...";
                break;

            case STATE_INITIALIZE_FAILED:
                break;

            case STATE_DATA_SYNCHRONIZING:
                syncError = new MIError(20, logTag + ".synchronizeContent() called while the previous call to synchronizeContent() didn't finish");
                logMessage = "synchronizeContent: QuadaRix is still synchronizing (state = STATE_DATA_SYNCHRONIZING)";
                break;

            case STATE_NOT_INITIALIZED:
                syncError = new MIError(20, logTag + ".synchronizeContent() was called before calling QuadaRix.initialize() or after QuadaRix.onApplicationTerminate() was called");
                logMessage = "synchronizeContent: QuadaRix hasn't been initialized yet (state = STATE_NOT_INITIALIZED)";
                break;
        }

        // The call is rejected only when both a message and an error were set. That happens only
        // for STATE_DATA_SYNCHRONIZING and STATE_NOT_INITIALIZED. The initializing states set a
        // message without an error and fall through to the parking branch below.
        if (logMessage != null && syncError != null) {
            if (dbglog.isDeveloperMode()) {
                dbglog.LogW(logTag, logMessage);
            }
            if (listener != null) {
                listener.onSyncReady(syncError);
            }
            return false;
        }

        // Calls made while the gateway is still resolving are parked. The state is pinned to
        // STATE_INITIALIZED without notifying anyone, the listener is stored, and
        // internalStateListener is registered again. Removing it before adding it keeps a single
        // copy.
        if (state == STATE_RESOLVING_GATEWAY || state == STATE_INITIALIZED) {
            setState(STATE_INITIALIZED, false);

            syncListener = listener;

            removeStateListener(internalStateListener);
            addStateListener(internalStateListener);
        } else {
            continueSynchronizeContent(state, listener);
        }

        return true;
    }

    private void resumeSynchronization(int newState, int oldState) {
        // Only the move to STATE_INITIALIZE_FAILED resumes a parked synchronization. Every other
        // transition is ignored.
        if (newState == STATE_INITIALIZE_FAILED) {
            continueSynchronizeContent(newState, syncListener);
        }
    }

    private void continueSynchronizeContent(int oldState, OnSyncDataReadyListener listener) {
        if (dbglog.isDeveloperMode()) {
            dbglog.LogI(logTag, "continueSynchronizeContent() state:" + oldState);
        }

        setState(STATE_DATA_SYNCHRONIZING, true);

        registerSyncReadyListener(listener);

        stateFlags.clearFlags(64);

        MPDataSetCache dataSetCache = this.dataSetCache;
        // When the data set cache is not yet synced, synchronizeDataSets is started, and the rest
        // of the work continues in onDataSetCacheSync. Otherwise loading starts right away.
        if (dataSetCache != null && !(dataSetCache.getCacheItem().isSynced())) {
            MPDataSetCacheManager.getInstance().synchronizeDataSets(Collections.singletonList(this.dataSetCache));
        } else {
            this.continueSynchronization();
        }

        if (dbglog.isDeveloperMode()) {
            dbglog.LogI(logTag, "continueSynchronizeContent() done");
        }
    }

    /**
     * This function will notify all LocationsUpdatedListeners when a location has been updated
     *
     * @param locationUpdates - Locations updated
     */
    /*package*/ final synchronized void notifyLocationsUpdated(List<MPLocation> locationUpdates, int sourceId) {
        List<LocationsUpdatedListener> notifyListeners = this.locationsListeners;
        if (notifyListeners != null) {
            for (LocationsUpdatedListener locationsUpdatedListener : notifyListeners) {
                if (locationsUpdatedListener != null) {
                    locationsUpdatedListener.onLocationsUpdated(locationUpdates, sourceId);
                }
            }
        }
    }

    /**
     * This function will notify all LocationsUpdatedListeners when a location has been deleted
     *
     * @param locationUpdates - Locations deleted
     */
    /*package*/ final synchronized void notifyLocationsDeleted(List<MPLocation> locationUpdates, int sourceId) {
        List<LocationsUpdatedListener> notifyListeners = this.locationsListeners;
        if (notifyListeners != null) {
            for (LocationsUpdatedListener locationsUpdatedListener : notifyListeners) {
                if (locationsUpdatedListener != null) {
                    locationsUpdatedListener.onLocationsDeleted(locationUpdates, sourceId);
                }
            }
        }
    }

    /**
     * This function will notify all LocationsUpdatedListeners when the status has changed
     *
     * @param status - New status for related external datasource
     */
    /*package*/ final synchronized void notifyStatusChanged(MPLocationSourceStatus status, int sourceId) {
        List<LocationsUpdatedListener> notifyListeners = this.locationsListeners;
        if (notifyListeners != null) {
            for (LocationsUpdatedListener locationsUpdatedListener : notifyListeners) {
                if (locationsUpdatedListener != null) {
                    locationsUpdatedListener.onStatusChanged(status, sourceId);
                }
            }
        }

        List<MPLocationSourceOnStatusChangedListener> locationSourceOnStatusChangedListeners = this.locationSourceStatusListeners;
        if (locationSourceOnStatusChangedListeners != null) {
            for (MPLocationSourceOnStatusChangedListener listener : locationSourceOnStatusChangedListeners) {
                listener.onStatusChanged(status, sourceId);
            }
        }
    }

    /*package*/ final synchronized void registerSyncReadyListener(OnSyncDataReadyListener listener) {
        if (this.syncReadyListeners == null) {
            this.syncReadyListeners = new ArrayList<>(2);
        }
        // Removing the listener before adding it means a repeated registration fires only once.
        this.syncReadyListeners.remove(listener); // remove in case it was already registered - OK for null
        this.syncReadyListeners.add(listener);
    }

    private synchronized void notifySyncReady(MIError syncError) {
        // Delivery is done through AsyncExecutor, so sync listeners are not called on the loading
        // thread.
        if (this.syncReadyListeners != null) {
            //noinspection AnonymousHasLambdaAlternative
            AsyncExecutor.execute(() -> QuadaRix.this.notifySyncListeners(syncError));
        }
    }

    private void notifySyncListeners(MIError syncError) {
        final int noOfListeners = syncReadyListeners.size();
        for (int i = 0; i < noOfListeners; i++) {
            OnSyncDataReadyListener onSyncDataReadyListener = syncReadyListeners.get(i);
            if (onSyncDataReadyListener != null) {
                onSyncDataReadyListener.onSyncReady(syncError);
            }
        }
        // The listeners are dropped after one delivery, so each one hears about only the next
        // completed sync.
        syncReadyListeners.clear();
    }

    private static void resolveGateway(OnResultReadyListener handler, GatewayConfig config) {
        if (config != null) {
            UrlClient.setGateway(config);

            //noinspection AnonymousHasLambdaAlternative
            BackendSelector.sortGateways(config, error -> setGateway(config, error));
        } else {
            if (dbglog.isDeveloperMode()) {
                dbglog.LogW(logTag, "Error in gateway resolving");
            }
        }

        // The handler runs even when gateway resolution fails, so start-up always continues on to
        // loading the solution.
        handler.onResultReady(null);
    }

    private static void setGateway(GatewayConfig config, MIError error) {
        UrlClient.setGateway(config);
    }

    private void continueSynchronization() {

        if (isTerminating2()) {
            return;
        }

        // The state is set without notifying state listeners. The state may already be
        // STATE_DATA_SYNCHRONIZING, and a repeated value is ignored anyway.
        setState(STATE_DATA_SYNCHRONIZING, false);

        errors = new ArrayList<>(2);

        // Fetch Solution
        //noinspection AnonymousHasLambdaAlternative
        loadSolution(error -> loadAllData(error));

        if (isTerminating2()) {
            return;
        }
    }

    private void loadAllData(MIError solutionError) {
        if (solutionError != null) {
            errors.add(solutionError);
        }

        LanguageManager.getInstance().applyPendingLanguage();

        // Six loader tasks are counted here: app config, venue, building, category, user roles and
        // graph. The solution was loaded just before, and the data set loader reports through
        // markDataLoaded, so neither counts down. Adding a counted loader means raising this
        // number, or the await never returns.
        final CountDownLatch taskLatch = new CountDownLatch(6);

        OnResultReadyListener appConfigDoneListener = (error) -> appConfigDone(taskLatch, error);
        appConfigLoader.load((appConfigCollection, error) -> notifyResult(appConfigDoneListener, appConfigCollection, error));

        OnResultReadyListener venueDoneListener = (error) -> venueDone(taskLatch, error);
        venueLoader.load((venues, error) -> notifyResult(venueDoneListener, venues, error));

        OnResultReadyListener buildingDoneListener = (error) -> buildingDone(taskLatch, error);
        buildingLoader.load((buildings, error) -> notifyResult(buildingDoneListener, buildings, error));

        OnResultReadyListener categoryDoneListener = (error) -> categoryDone(taskLatch, error);
        categoryLoader.load((categories, error) -> notifyResult(categoryDoneListener, categories, error));

        OnResultReadyListener userRolesDoneListener = (error) -> userRolesDone(taskLatch, error);
        userRoleLoader.load((userRoles, error) -> notifyResult(userRolesDoneListener, userRoles, error));

        OnResultReadyListener graphDoneListener = (error) -> graphDone(taskLatch, error);
        graphLoader.load((graphCollection, error) -> onGraphLoaded(graphDoneListener, graphCollection, error));

        OnResultReadyListener dataSetDoneListener = this::markDataLoaded;
        dataSetLoader.load((dataSet, error) -> onDataSetResult(dataSetDoneListener, dataSet, error));

        // Block until the six counted loaders have reported back
        LatchAwaiter.await(taskLatch);

        final List<MIError> fErrors = errors;
        if (pendingSyncListener != null) {
            //noinspection AnonymousHasLambdaAlternative
            AsyncExecutor.execute(() -> QuadaRix.this.notifyPendingSyncListener());
        }

        final VenueCollection venueCollection = getVenuesLoaded();
        final BuildingCollection buildingCollection = getBuildingsLoaded();
        final CategoryCollection categoryCollection = getCategoriesLoaded();
        if (venueCollection != null && buildingCollection != null && categoryCollection != null && locationService != null) {
            //noinspection AnonymousHasLambdaAlternative
            AsyncExecutor.runInBackground(() -> populateLocationGroups(venueCollection.venues, buildingCollection.buildings, categoryCollection.categories));
        }

        OnResultReadyListener finalListener = error -> onLoadComplete(fErrors, error);

        Context applicationContext = getApplicationContextValue();
        if (applicationContext == null || isTerminating2()) {
            return;
        }

        if (locationService != null) {
            if (locationService.hasSources()) {
                //noinspection AnonymousHasLambdaAlternative
                AsyncExecutor.runInBackground(() -> requestLocations(finalListener));
            } else {
                //noinspection AnonymousHasLambdaAlternative
                attachLocationSources(null, (error) -> postResult(finalListener, error));
            }
        } else {
            //noinspection AnonymousHasLambdaAlternative
            AsyncExecutor.execute(() -> reportMissingLocationService(finalListener));
        }
    }

    private void appConfigDone(CountDownLatch taskComplete, MIError error) {
        countDown(taskComplete, error);
    }

    private void venueDone(CountDownLatch taskComplete, MIError error) {
        countDown(taskComplete, error);
    }

    private void buildingDone(CountDownLatch taskComplete, MIError error) {
        countDown(taskComplete, error);
    }

    private void categoryDone(CountDownLatch taskComplete, MIError error) {
        countDown(taskComplete, error);
    }

    private void userRolesDone(CountDownLatch taskComplete, MIError error) {
        countDown(taskComplete, error);
    }

    private void graphDone(CountDownLatch taskComplete, MIError error) {
        countDown(taskComplete, error);
    }

    private boolean dataLoaded = false;

    private void markDataLoaded(MIError error) {
        dataLoaded = true;
    }

    private void countDown(CountDownLatch taskComplete, MIError error) {
        if (error != null) {
            errors.add(error);
        }

        taskComplete.countDown();
    }

    private void loadSolution(OnResultReadyListener handler) {
        solutionLoader.load((result, error) -> notifyResult(handler, result, error));
    }

    private static void notifyResult(OnResultReadyListener handler, Solution result, MIError error) {
        handler.onResultReady(error);
    }

    private static void notifyResult(OnResultReadyListener handler, AppConfig result, MIError error) {
        handler.onResultReady(error);
    }

    private static void notifyResult(OnResultReadyListener handler, CategoryCollection result, MIError error) {
        handler.onResultReady(error);
    }

    private static void notifyResult(OnResultReadyListener handler, List result, MIError error) {
        handler.onResultReady(error);
    }

    private static void notifyResult(OnResultReadyListener handler, VenueCollection result, MIError error) {
        handler.onResultReady(error);
    }

    private static void notifyResult(OnResultReadyListener handler, BuildingCollection result, MIError error) {
        handler.onResultReady(error);
    }

    private void onGraphLoaded(OnResultReadyListener handler, GraphCollection result, MIError error) {
        if (error == null) {
            boolean resultUsed = result != null;
            if (result == null) {
                result = graphLoader.getData();
            }

            // A graph that was just loaded always replaces the routing graph. Loader data already
            // held is used only when no graph has been set yet.
            if (resultUsed || !MPRoutingProvider.hasGraph()) {
                if (result != null) {
                    MPRoutingProvider.setGraph(result);
                } else {
                    dbglog.isDeveloperMode();
                }
            }
        }
        handler.onResultReady(error);
    }

    private static void postResult(OnResultReadyListener handler, MIError error) {
        //noinspection AnonymousHasLambdaAlternative
        AsyncExecutor.execute(() -> deliverResult(handler, error));
    }

    private static void deliverResult(OnResultReadyListener handler, MIError error) {
        handler.onResultReady(error);
    }

    private void requestLocations(OnResultReadyListener finalListener) {
        OnResultReadyListener requestListener = (error) -> finishRequest(finalListener, error);
        locationService.fetchLocations(true, requestListener);
    }

    private void finishRequest(final OnResultReadyListener finalListener, MIError error) {
        if (isTerminating2()) {
            return;
        }

        //noinspection AnonymousHasLambdaAlternative
        AsyncExecutor.execute(() -> invokeResult(finalListener, error));
    }

    private static void invokeResult(OnResultReadyListener finalListener, MIError error) {
        finalListener.onResultReady(error);
    }

    private static void reportMissingLocationService(OnResultReadyListener finalListener) {
        MIError reportError = new MIError(1040);
        finalListener.onResultReady(reportError);
    }

    private void onDataSetResult(OnResultReadyListener handler, DataSet result, MIError error) {
        if (error == null) {
            // A fresh result always replaces the stored data set. With no result, the offline data
            // set fills in only when nothing is stored for this key.
            String key = getCurrentDataSetKey();

            if (result != null) {
                this.dataSets.put(key, result);
            } else {
                DataSet cachedDataSet = this.dataSets.get(key);
                if (cachedDataSet == null) {
                    DataSet offlineDataSet = dataSetLoader.getData();
                    if (offlineDataSet != null) {
                        this.dataSets.put(key, offlineDataSet);
                    }
                }
            }
        }
        if (handler != null) {
            handler.onResultReady(error);
        }
    }

    private void notifyPendingSyncListener() {
        pendingSyncListener.onSyncReady(null);
        pendingSyncListener = null;
    }

    private void onLoadComplete(List<MIError> errors, MIError lastError) {

        final MIError syncError;
        // The errors are combined as follows. With none, the result is null. With only loader
        // errors, they are wrapped in a 1000 error. With only a final error, that error is used as
        // it is. With both, a copy is made so the shared errors list is not changed.
        if (errors.isEmpty() && lastError == null) {
            syncError = null;
        } else if (!errors.isEmpty()) {
            if (lastError == null) {
                syncError = new MIError(1000, errors);
            } else {
                // The copy keeps the caller's list, which is also the instance field, free of
                // lastError.
                errors = new ArrayList<>(errors);
                errors.add(lastError);
                syncError = new MIError(1000, errors);
            }
        } else {
            syncError = lastError;
        }

        // The state becomes READY before MapControls and sync listeners are told. Anything they
        // query at that point already sees isReady() as true.
        setState(STATE_READY, true);

        // Forward onReady to views
        notifyLoadersReady();

        // Notify listener
        notifySyncReady(syncError);
    }

    /**
     * Sets the QuadaRix ready listener to be called when QuadaRix is ready to be used.
     * Note:
     * - When this has been called once. You need to register the listener again for it to be called again,
     * don't expect the old listener to be used.
     * - only 1 listener can be active at a time
     *
     * @param listener - QuadaRix ready event listener
     */
    public static void setOnQuadaRixReadyListener(final OnQuadaRixReadyListener listener) {

        getInstance();

        QuadaRix.readyListener = listener;
    }

    // Returns the locations overlapping the given extend on the given floor
    /*package*/ final List<MPLocation> getLocationsWithin(MapExtend extend, int floorIndex) {
        if (locationService == null) {
            if (dbglog.isDeveloperMode()) {
                throw new QuadaRixException(dbglog.GENERAL_TAG + logTag + ".getLocationsOverlappingRect() - locationService hasn't been setup yet");
            }
            return new ArrayList<>(0);
        }

        // Each query replaces the instance filter, so the filter keeps the last extent and floor
        // that were queried.
        filter = new MPFilter.Builder().setMapExtend(extend).setFloorIndex(floorIndex).setIgnoreLocationSearchableStatus(true).build();
        return locationService.queryLocations(query, filter);
    }

    /**
     * Gets the Solution
     *
     * @return the Solution
     */
    public static Solution getSolution() {
        if (!Preconditions.isInitialized()) {
            return null;
        }

        return instance.getSolutionLoaded();
    }

    /**
     * Gets the applicationConfiguration
     *
     * @return applicationConfiguration
     */
    public static AppConfig getAppConfig() {
        if (!Preconditions.isInitialized()) {
            return null;
        }

        final QuadaRix instance = QuadaRix.instance;
        if (instance.isTerminating2() || instance.appConfigLoader == null) {
            return null;
        }

        return instance.appConfigLoader.getData();
    }

    /**
     * Gets a collection of buildings
     *
     * @return buildingCollection
     */
    public static BuildingCollection getBuildings() {
        if (!Preconditions.isInitialized()) {
            return null;
        }

        return instance.getBuildingsLoaded();
    }

    /**
     * Gets a collection of venues
     *
     * @return venueCollection
     */
    public static VenueCollection getVenues() {
        if (!Preconditions.isInitialized()) {
            return null;
        }

        return instance.getVenuesLoaded();
    }

    /**
     * Gets a collection of categories
     *
     * @return categoryCollection
     */
    public static CategoryCollection getCategories() {
        if (!Preconditions.isInitialized()) {
            return null;
        }

        return instance.getCategoriesLoaded();
    }

    /**
     * Returns a list of all the user roles
     *
     * @return list of userroles
     */
    public static List<UserRole> getUserRoles() {
        if (!Preconditions.isInitialized()) {
            return null;
        }

        final QuadaRix instance = QuadaRix.instance;
        if (instance.isTerminating2() || instance.userRoleLoader == null) {
            return null;
        }

        List<UserRole> userRoleList = instance.userRoleLoader.getData();
        if (userRoleList != null) {
            return Utils.copyList(userRoleList);
        } else {
            return null;
        }
    }

    /**
     * Returns a list of all the applied user roles
     *
     * @return list of userroles
     */
    public static List<UserRole> getAppliedUserRoles() {
        return UserRoleStore.getInstance().appliedUserRoles;
    }

    /**
     * Applies the user roles and synchronizes the content again with them.
     * Null removes the roles
     *
     * @param userRoles list of authorization user roles
     */
    public static void applyUserRoles(List<UserRole> userRoles) {
        UserRoleStore.getInstance().appliedUserRoles = userRoles;

        // During a synchronization the roles are re-applied once it reaches ready. When ready, the
        // data is reloaded at once under the new roles. Any other state throws.
        if (isSynchronizingContent()) {
            if (hasSynchronizeContentBeenCalled()) {
                setOnQuadaRixReadyListener(() -> reapplyUserRoles(userRoles));
            }
        } else if (instance.state == STATE_READY) {
            // getMapControl reads index 0, so this assumes the mapControls list is non-empty
            // whenever it is not null.
            if (instance.getMapControl() != null) {
                instance.getMapControl().refreshLocations(QuadaRix.getLocations());

                AsyncExecutor.runOnUiThread(QuadaRix::deselectSelectedLocation);
            }

            instance.resetLoaders();

            LocationManager2.getInstance();

            LocationManager2.setUserRoles(userRoles);

            instance.continueSynchronization();
        } else {
            throw new QuadaRixException("QuadaRix is not ready yet. Use the onReadyListener on the QuadaRix to see and apply the user roles");
        }
    }

    private static void deselectSelectedLocation() {
        MapControl mapControl = instance.getMapControl();
        mapControl.deSelectLocation();
    }

    private static void reapplyUserRoles(List userRoles) {
        applyUserRoles(userRoles);
    }

    /**
     * This function will return a class holding information about the currently loaded Solution,
     * or returns null if no Solution has been loaded
     *
     * @return SolutionInfo or null if no Solution has been loaded
     */
    public static SolutionInfo getSolutionInfo() {
        if (!Preconditions.isInitialized()) {
            return null;
        }

        Solution solution = instance.getSolutionLoaded();
        return solution != null ? new SolutionInfo(solution.mName, solution.mDefaultLanguage, solution.mAvailableLanguages) : null;
    }

    public static DataSet getDataSet() {
        if (!Preconditions.isInitialized()) {
            return null;
        }

        QuadaRix instance = QuadaRix.instance;

        if (instance.isTerminating2()) {
            return null;
        }

        if (!instance.dataLoaded && dbglog.isDeveloperMode()) {
            dbglog.LogW(logTag, "DataSet is not ready yet");
        }

        String key = getCurrentDataSetKey();
        return instance.dataSets.get(key);
    }

    /*package*/
    final Solution getSolutionLoaded() {
        return isTerminating2() || solutionLoader == null ? null : solutionLoader.getData();
    }

    /*package*/
    final BuildingCollection getBuildingsLoaded() {
        return isTerminating2() || buildingLoader == null ? null : buildingLoader.getData();
    }

    /*package*/
    final VenueCollection getVenuesLoaded() {
        if (!(isTerminating2() || venueLoader == null)) {
            return venueLoader.getData();
        }
        if (dbglog.isDeveloperMode()) {
            dbglog.LogW(logTag, "Trying to get VenueCollection when: isTerminating(): " + isTerminating2() + " and mVenueLoader null: " + (venueLoader == null));
        }
        return null;
    }

    private CategoryCollection getCategoriesLoaded() {
        return isTerminating2() || categoryLoader == null ? null : categoryLoader.getData();
    }

    /**
     * Clears the cached images and resets the data loaders.
     *
     * @param forceClean indicates whether or not to force clean the cache even if the QuadaRix SDK is in a state where clearing the cache might cause an inconsistent experience
     */
    public static void clearCachedData(boolean forceClean) {
        if (!Preconditions.isInitialized()) {
            return;
        }

        final QuadaRix instance = QuadaRix.instance;

        // Without forceClean, clearing is skipped while initializing or synchronizing. After a
        // clear the state returns to STATE_INITIALIZE_FAILED, which lets a new synchronization
        // start.
        if (!forceClean) {
            String logMessage = null;
            final int state = instance.state;
            switch (state) {
                case STATE_INITIALIZING:
                case STATE_RESOLVING_GATEWAY:
                case STATE_INITIALIZED:
                    logMessage = "clearCachedData: QuadaRix's is still initializing";
                    break;

                case STATE_INITIALIZE_FAILED:
                    break;

                case STATE_DATA_SYNCHRONIZING:
                    logMessage = "clearCachedData: QuadaRix is still synchronizing";
                    break;

                case STATE_NOT_INITIALIZED:
                    break;
            }

            if (logMessage != null) {
                if (dbglog.isDeveloperMode()) {
                    dbglog.LogW(logTag, logMessage);
                    dbglog.Assert(false, String.valueOf(logMessage));
                }
                return;
            }
        }

        // Flush cached images
        getImageProvider().clearCache();

        // Reset all data loaders
        instance.resetLoaders();

        instance.errors = null;

        instance.setState(STATE_INITIALIZE_FAILED, true);
    }

    /**
     * Is offline mode enabled
     *
     * @return true when QuadaRix SDK is bundeled with offline data
     */
    public static boolean isOfflineModeEnabled() {
        if (!Preconditions.checkInitialized(QuadaRix::warnOfflineMode)) {
            return false;
        }

        return OfflineSettings.isOfflineModeEnabled();
    }

    private static void warnOfflineMode() {
        if (dbglog.isDeveloperMode()) {
            dbglog.LogW(logTag, "isOfflineModeEnabled: QuadaRix not initialized");
        }
    }

    /**
     * Is offline routing enabled
     *
     * @return true when QuadaRix SDK is bundeled with offline routing data
     */
    public static boolean isOfflineRoutingEnabled() {
        if (!Preconditions.checkInitialized(QuadaRix::warnOfflineRouting)) {
            return false;
        }

        return OfflineSettings.isOfflineRoutingEnabled();
    }

    private static void warnOfflineRouting() {
        if (dbglog.isDeveloperMode()) {
            dbglog.LogW(logTag, "isOfflineRoutingEnabled: QuadaRix not initialized");
        }
    }

    /**
     * Is offline tiles enabled
     *
     * @return true when QuadaRix SDK is bundeled with offline tiles
     */
    public static boolean isOfflineTilesEnabled() {
        if (!Preconditions.checkInitialized(QuadaRix::warnOfflineTiles)) {
            return false;
        }

        return OfflineSettings.isOfflineTilesEnabled();
    }

    private static void warnOfflineTiles() {
        if (dbglog.isDeveloperMode()) {
            dbglog.LogW(logTag, "isOfflineTilesEnabled: QuadaRix not initialized");
        }
    }

    /**
     * Is offline locations enabled
     *
     * @return true when QuadaRix SDK is bundeled with locations
     */
    public static boolean isOfflineLocationsEnabled() {
        if (!Preconditions.checkInitialized(QuadaRix::warnOfflineLocations)) {
            return false;
        }

        return OfflineSettings.isOfflineLocationsEnabled();
    }

    private static void warnOfflineLocations() {
        if (dbglog.isDeveloperMode()) {
            dbglog.LogW(logTag, "isOfflineLocationsEnabled: QuadaRix not initialized");
        }
    }

    /**
     * Method get the availability of the offline data. Will return {@code true} when all loaders
     * has found bundled offline data
     *
     * @return {@code true} if the data response are valid and not null. Will return {@code false} when
     * one or more of the loaders responds with invalid data.
     */
    public static boolean checkOfflineDataAvailability() {
        if (!Preconditions.checkInitialized(QuadaRix::warnOfflineAvailability)) {
            return false;
        }

        final QuadaRix instance = QuadaRix.instance;
        // The result is true only if every listed loader exists and has offline data. The data set
        // loader is not checked.
        return  instance.solutionLoader != null && instance.solutionLoader.hasOfflineData() &&
                instance.appConfigLoader != null && instance.appConfigLoader.hasOfflineData() &&
                instance.categoryLoader != null && instance.categoryLoader.hasOfflineData() &&
                instance.venueLoader != null && instance.venueLoader.hasOfflineData() &&
                instance.buildingLoader != null && instance.buildingLoader.hasOfflineData() &&
                instance.userRoleLoader != null && instance.userRoleLoader.hasOfflineData() &&
                instance.graphLoader != null && instance.graphLoader.hasOfflineData();
    }

    private static void warnOfflineAvailability() {
        if (dbglog.isDeveloperMode()) {
            dbglog.LogW(logTag, "checkOfflineDataAvailability: QuadaRix not initialized");
        }
    }

    /**
     * This method allows you to enable or disable offline tiles version check update from backend.
     *
     * @param enabled true/false in case enable or disable updates
     */
    public static void enableOfflineTilesUpdates(boolean enabled){
        FloorTileOfflineManager.setUpdatesEnabled(enabled);
        OfflineSettings.setOfflineTilesUpdatesEnabled(enabled);
    }

    // CONTEXT

    /**
     * The stored Application context object
     *
     * @return Application Context object
     */
    public static Context getApplicationContext() {
        if (!Preconditions.isInitialized()) {
            return null;
        }

        WeakReference<Context> ref = instance.applicationContextRef;
        return ref != null ? ref.get() : null;
    }

    /*package*/ static Context getApplicationContextValue() {
        WeakReference<Context> ref = instance.applicationContextRef;
        return ref != null ? ref.get() : null;
    }

    /**
     * Builds the data-key from the given language and apiKey
     *
     * @return Construct DataKey from language and API Key
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    /*package*/
    static String buildDataKey() {
        final String language = LanguageManager.getInstance().getLanguage();
        if (dbglog.isDeveloperMode()) {
            final boolean apiKeyNotSet = TextUtils.isEmpty(getAPIKey());
            final boolean languageNotSet = TextUtils.isEmpty(language);
            if (apiKeyNotSet && languageNotSet) {
                throw new APIKeyInvalidException(dbglog.GENERAL_TAG + "iResolveCurrentDataKey(): API Key and language haven't been set yet!");
            }
            if (apiKeyNotSet) {
                throw new APIKeyInvalidException(dbglog.GENERAL_TAG + "iResolveCurrentDataKey(): The API Key hasn't been set yet!");
            }
            if (languageNotSet) {
                throw new APIKeyInvalidException(dbglog.GENERAL_TAG + "iResolveCurrentDataKey(): The language hasn't been set yet!");
            }
        }
        // The data key is the API key and the language joined by "_". For example, key "abc" and
        // language "en" give "abc_en".
        return getAPIKey() + "_" + language;
    }

    /**
     * Builds the data-key from the given apiKey
     * independent of language.
     *
     * @return Partial DataKey from the API Key
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    /*package*/
    static String buildDataKeyNoLang() {
        return getCurrentDataSetKey();
    }

    private static String getCurrentDataSetKey() {
        if (TextUtils.isEmpty(apiKey) && dbglog.isDeveloperMode()) {
            throw new APIKeyInvalidException(dbglog.GENERAL_TAG + "iResolveCurrentDataKeyNoLang(): The API Key hasn't been set yet!");
        }
        // This returns the static apiKey as it is, which may be null outside developer mode. The
        // dataSets map is keyed by this value.
        return apiKey;
    }

    private QuadaRix() {

        languageWillChangeListener = (oldLanguageCode, newLanguageCode) -> {
            onLanguageWillChange(oldLanguageCode, newLanguageCode);
        };

        languageDidChangeListener = (oldLanguageCode, newLanguageCode) -> {
            onLanguageDidChange(oldLanguageCode, newLanguageCode);
        };

        //noinspection AnonymousHasLambdaAlternative
        internalStateListener = (newState, oldState) -> {
            QuadaRix.this.resumeSynchronization(newState, oldState);
        };
    }


    // DATA PROVIDERS
    private MPDataLoader<AppConfig> appConfigLoader;
    private MPDataLoader<Solution> solutionLoader;
    private MPDataLoader<VenueCollection> venueLoader;
    private MPDataLoader<BuildingCollection> buildingLoader;
    private MPDataLoader<CategoryCollection> categoryLoader;
    private MPDataLoader<List<UserRole>> userRoleLoader;
    private MPDataLoader<GraphCollection> graphLoader;
    private MPDataLoader<DataSet> dataSetLoader;

    private List<OnSyncDataReadyListener> syncReadyListeners;
    /*package*/ OnSyncDataReadyListener syncListener;
    /*package*/ OnSyncDataReadyListener pendingSyncListener;
    /*package*/ List<MapControl> mapControls;
    private WeakReference<Context> applicationContextRef;

    private HashMap<String, Solution> solutions;
    private HashMap<String, AppConfig> appConfigs;
    private HashMap<String, VenueCollection> venueCollections;
    private HashMap<String, BuildingCollection> buildingCollections;
    private HashMap<String, CategoryCollection> categoryCollections;
    private HashMap<String, List<UserRole>> userRolesByKey;
    private HashMap<String, GraphCollection> graphCollections;
    private HashMap<String, DataSet> dataSets;

    /*package*/ LocationManager2 locationService;

    /*package*/ PositionProvider positionProvider;
    /*package*/ List<OnPositionUpdateListener> positionListeners;
    private ImageProvider imageProvider;
    private ComponentCallbacksHandler componentCallbacks;

    /*package*/ DeviceSettings configManager;

    // These are bit positions within stateFlags: bits 0, 1, 7, 8 and 9. continueSynchronizeContent
    // also clears 64, which is bit 6.
    private static final int FLAG_LIVE_DATA_SOURCE_EXTERNALLY_SUPPLIED = 0x1 << 0;
    private static final int FLAG_LOCATION_PROVIDER_EXTERNALLY_SUPPLIED = 0x1 << 1;
    private static final int FLAG_POSITION_PROVIDER_EXTERNALLY_SUPPLIED = 0x1 << 7;
    private static final int FLAG_IMAGE_PROVIDER_EXTERNALLY_SUPPLIED = 0x1 << 8;
    private static final int FLAG_TERMINATING = 0x1 << 9;

    private BitFlags stateFlags = new BitFlags();


    /*package*/ MPQuery query;
    /*package*/ MPFilter filter;
    private final Lock lock = new ReentrantLock(true);

    /*package*/ final void addPositionListener(OnPositionUpdateListener listener) {
        if (positionListeners == null) {
            positionListeners = new ArrayList<>();
        }

        positionListeners.remove(listener); // remove in case it was already registered - OK for null
        positionListeners.add(listener);

        updatePositionListeners(true);
    }

    /*package*/ List<MIError> errors;

    private static String apiKey;

    /*package*/ MPDataSetCache dataSetCache;

    private String googleApiKey;

    private static MPNetworkOptions networkOptions;

    /**
     * Forwards an application configuration change to QuadaRix.
     *
     * @param configuration the new configuration
     */
    public static void onApplicationConfigurationChanged(Configuration configuration) {
        if (instance == null) {
            return;
        }
        if (!isStarted()) {
            return;
        }
        instance.applyConfiguration(configuration);
    }

    final void applyConfiguration(Configuration newConfig) {
        if (dbglog.isDeveloperMode()) {
            dbglog.LogI(logTag, "EXTERNAL EVENT - onApplicationConfigurationChanged: " + newConfig);
        }
        if (newConfig == null) {
            return;
        }

        if (mapControls != null) {
            for (MapControl mapControl : mapControls) {
            }
        }

        instance.configManager.update();
    }

    private void notifyLoadersReady() {
        if (mapControls != null) {
            for (MapControl mapControl : mapControls) {
                if (mapControl != null) {
                    mapControl.onDataReady();
                }
            }
        }
    }

    private void onApiKeyChanged(String newKey, String oldKey) {
        if (mapControls != null) {
            for (MapControl mapControl : mapControls) {
                if (mapControl != null) {
                    mapControl.onApiKeyChanged(newKey, oldKey);
                }
            }
        }

        if (locationService != null) {
            locationService.reset();
        }

        resetLoaders();
    }

    private void resetLoaders() {
        if (locationService != null) {
            locationService.reset();
        }

        if (appConfigLoader != null) {
            appConfigLoader.reset();
        }
        if (venueLoader != null) {
            venueLoader.reset();
        }
        if (buildingLoader != null) {
            buildingLoader.reset();
        }
        if (categoryLoader != null) {
            categoryLoader.reset();
        }
        if (graphLoader != null) {
            graphLoader.reset();
        }
        if (userRoleLoader != null) {
            userRoleLoader.reset();
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Returns the stored validity of the current API key.
     *
     * @return true if the API key allows for requesting data from the SDK.
     */
    public static boolean isAPIKeyValid() {
        if (!Preconditions.checkInitialized(QuadaRix::warnIsApiKeyValid)) {
            //noinspection UnnecessaryReturnStatement
            return false;
        }
        final Context applicationContext = getApplicationContextValue();
        if (applicationContext != null) {
            final String apiKey = getApiKeyOrEmpty();
            final SharedPreferences preferences = applicationContext.getSharedPreferences("com.quadarix.mapssdk.SettingsSharedPreferences", Context.MODE_PRIVATE);
            // The validity key is "APIKeyValidity_" plus the key, for example
            // "APIKeyValidity_abc". A key with no stored entry counts as valid, and so does a
            // missing context.
            return preferences.getBoolean("APIKeyValidity_" + apiKey, true);
        } else {
            return true;
        }
    }

    private static void warnIsApiKeyValid() {
        if (dbglog.isDeveloperMode()) {
            dbglog.LogW(logTag, "isAPIKeyValid: QuadaRix not initialized");
        }
    }

    /**
     * Function for listening to API Key validity errors.
     * Remember to set the listener to null on destroy to release listener
     *
     * @param apiKeyErrorListener apiKeyErrorListener
     */
    public static void setAPIKeyValidityListener(OnAPIKeyErrorListener apiKeyErrorListener) {
        if (!Preconditions.isInitialized()) {
            return;
        }

        instance.apiKeyErrorListener = apiKeyErrorListener;
    }

    /*package*/
    @SuppressWarnings("unused")
    static void notifyApiKeyError() {
        QuadaRix instance = QuadaRix.instance;

        final Context applicationContext = getApplicationContextValue();
        if (applicationContext != null) {
            SdkVersionStore.saveInvalidApiKey(applicationContext, getApiKeyOrEmpty());
        }

        if (instance.apiKeyErrorListener != null) {
            instance.apiKeyErrorListener.onAPIKeyError();
        }
    }

    // Names the callers use: a 403 from the backend marks the API key invalid
    /*package*/ static void onAccessForbidden() {
        notifyApiKeyError();
    }

    /*package*/ static void onApiKeyRejected() {
        notifyApiKeyError();
    }

    /*package*/ static DeviceSettings getConfigManager() {
        return getDeviceSettings();
    }

    /*package*/ static DeviceSettings getDeviceSettings() {
        return instance.configManager;
    }

    /**
     * Listener that is used for listening to changes in the API key Validity.
     * This is NOT meant for accessing at runtime, it is meant for the frontend sdk layers to connect to our internal state.
     */
    public interface OnAPIKeyErrorListener {
        /** Invoked when the API key has proven to be invalid. */
        void onAPIKeyError();
    }

    /*package*/ OnAPIKeyErrorListener apiKeyErrorListener;

    // INTERNAL STATE LISTENERS

    /*package*/ List<OnInternalStateChangedListener> stateListeners;
    private OnLanguageWillChangeListener languageWillChangeListener;
    private OnLanguageDidChangeListener languageDidChangeListener;
    private OnInternalStateChangedListener internalStateListener;

    private void notifyStateChanged(int newState, int oldState) {
        if (stateListeners != null) {
            // iterate over copy, as listener could add/remove state listeners
            List<OnInternalStateChangedListener> listeners = new ArrayList<>(stateListeners);
            int i = 0;
            for (int size = listeners.size(); i < size; i++) {
                OnInternalStateChangedListener listener = listeners.get(i);
                if (listener != null) {
                    listener.onStateChanged(newState, oldState);
                }
            }
        }

        if (mapControls != null) {
            for (MapControl mapControl : mapControls) {
                if (mapControl != null) {
                    mapControl.onInternalStateChanged(newState, oldState);
                }
            }
        }
    }

    private synchronized void addStateListener(OnInternalStateChangedListener listener) {
        if (stateListeners == null) {
            stateListeners = new ArrayList<>(2);
        }
        stateListeners.remove(listener); // remove in case it was already registered - OK for null
        stateListeners.add(listener);
    }

    private synchronized void removeStateListener(OnInternalStateChangedListener listener) {
        if (stateListeners == null) {
            return;
        }

        stateListeners.remove(listener);

        if (stateListeners.isEmpty()) {
            stateListeners = null;
        }
    }

    /*package*/
    final synchronized void clearListeners() {
        this.stateListeners = null;
        this.internalStateListener = null;
    }

    private void resetLocationsFor(String apiKeyValue) {
        if (apiKeyValue == null) {
            return;
        }
        if (locationService != null) {
            locationService.clearCacheFor(apiKeyValue);
        }
    }

    private void onLanguageWillChange(String oldLanguage, String newLanguage) {
        // This method is empty for now.
    }

    private void onLanguageDidChange(final String oldLanguage, final String newLanguage) {

        if (mapControls != null) {
            // MapControls are visited from last to first.
            for (int i = mapControls.size(); --i >= 0; ) {

                MapControl mapControl = mapControls.get(i);
                if (mapControl != null) {
                    mapControl.onLanguageChanged(oldLanguage, newLanguage);
                }

            }
        }

        if (locationService != null) {
            locationService.reset();
        }

        resetLoaders();
    }

    private void onInitComplete(final boolean initialData, MIError gatewayError) {

        // When initialData is true the state moves to STATE_INITIALIZE_FAILED (4). That transition
        // is what resumeSynchronization and onSourcesStateChanged wait for to continue work that
        // was queued during start-up.
        setState(initialData ? STATE_INITIALIZE_FAILED : STATE_NOT_INITIALIZED, true);
    }

    private void onDataSetCacheSync(MPDataSetCache dataSetCache, int newSyncStatus) {
        // Synchronization continues only when the cache sync reports status 2 for the same data
        // set id as the current cache. Events about other data sets are dropped.
        if (newSyncStatus == 2 && this.dataSetCache != null && dataSetCache.getDataSetId().equals(this.dataSetCache.getDataSetId())) {
            continueSynchronization();
        }
    }

    private void updateDataSetCache(String aApiKey) {
        final Context applicationContext = getApplicationContext();
        if (applicationContext != null) {
            MPDataSetCacheManager.initialize(applicationContext);
            MPDataSetCacheManager instance = MPDataSetCacheManager.getInstance();
            MPDataSetCache dataSetCacheValue = instance.getDataSetByID(aApiKey);
            if (dataSetCacheValue != null) {
                this.dataSetCache = dataSetCacheValue;
            } else {
                this.dataSetCache = instance.addDataSetWithCachingScope(aApiKey, MPDataSetCacheScope.BASIC);
            }
        }
    }

    /*package*/ List<LocationsUpdatedListener> locationsListeners;

    /*package*/ final synchronized List<MPLocation> getLocationsLoaded() {
        return LocationManager2.getInstance() != null ? LocationManager2.getInstance().getAllLocations() : null;
    }

    private List<MPLocationSourceOnStatusChangedListener> locationSourceStatusListeners;

    /*package*/ MPLocationsObserver locationsObserver;

    // Registers venues, buildings and categories as searchable groups in the location service
    private void populateLocationGroups(List<Venue> venues, List<Building> buildings, List<Category> categories) {

        if (this.locationService == null) {
            Log.w("MAPS:", "locationService is null");
        }

        LocationManager2 locationService = this.locationService;
        Preconditions.assertBackgroundThread();
        // The service's cancelled flag is checked between phases. Termination sets it, so work
        // stops without publishing a partial group list.
        if (locationService.cancelled.get()) {
            return;
        }

        int venueCount = venues.size();
        int buildingCount = buildings.size();
        int categoryCount = categories.size();
        int placeCount = venueCount + buildingCount;
        int groupCount = categoryCount + placeCount;
        // The key arrays are cleared and refilled rather than replaced, so any holder of the
        // existing arrays sees the new contents.
        if (locationService.groupKeys == null) {
            locationService.groupKeys = new SparseArray<>(groupCount);
            locationService.placeKeys = new SparseArray<>(placeCount);
        } else {
            locationService.groupKeys.clear();
            locationService.placeKeys.clear();
        }
        if (locationService.groups == null) {
            locationService.groups = new ArrayList<>(groupCount);
        } else {
            locationService.groups.clear();
        }

        // Groups are numbered in one sequence: venues first, then buildings, then categories. For
        // example, 2 venues, 3 buildings and 4 categories get ids 0–1, 2–4 and 5–8. placeKeys
        // holds only the venue and building ids, 0–4. The ids are written back to each item's
        // internalId.
        String language = LanguageManager.getInstance().getLanguage();
        int nextId = 0;
        for (Venue venue : venues) {
            String name = venue.getName();
            locationService.groupKeys.put(nextId, name);
            locationService.placeKeys.put(nextId, name);
            venue.internalId = nextId;
            nextId++;
            String[] aliases = venue.getVenueInfo().getAliases();
            ArrayList<String> aliasList;
            if (aliases != null) {
                int length = aliases.length;
                aliasList = new ArrayList<>(length);
                // The aliases are copied from last to first, so the list holds them in reverse
                // order.
                while (--length >= 0) {
                    aliasList.add(aliases[length]);
                }
            } else {
                aliasList = new ArrayList<>(0);
            }
            ArrayList<MITextProperty> names = new ArrayList<>(1);
            names.add(new MITextProperty(language, "name", name));
            EnumSet statuses = EnumSet.of(MILocationStatus.ACTIVE);
            MIGroup group = new MIGroup(venue.internalId, aliasList, names, statuses);
            locationService.groups.add(group);
        }

        if (locationService.cancelled.get()) {
            return;
        }

        for (Building building : buildings) {
            String[] aliases = building.getAliases();
            ArrayList<String> aliasList;
            if (aliases != null) {
                int length = aliases.length;
                aliasList = new ArrayList<>(length);
                while (--length >= 0) {
                    aliasList.add(aliases[length]);
                }
            } else {
                aliasList = new ArrayList<>(0);
            }
            String administrativeId = building.getAdministrativeId();
            locationService.groupKeys.put(nextId, administrativeId);
            locationService.placeKeys.put(nextId, administrativeId);
            building.internalId = nextId;
            ArrayList<MITextProperty> names = new ArrayList<>();
            names.add(new MITextProperty(language, "name", administrativeId));
            EnumSet statuses = EnumSet.of(MILocationStatus.ACTIVE);
            MIGroup group = new MIGroup(building.internalId, aliasList, names, statuses);
            locationService.groups.add(group);
            nextId++;
        }

        if (locationService.cancelled.get()) {
            return;
        }

        int categoryListSize = categories.size();
        for (int i = 0; i < categoryListSize; i++) {
            Category category = categories.get(i);
            String key = category.getKey();
            locationService.groupKeys.put(nextId, key);
            category.internalId = nextId;
            ArrayList<MITextProperty> names = new ArrayList<>();
            names.add(new MITextProperty(language, "name", category.getValue()));
            EnumSet statuses = EnumSet.of(MILocationStatus.ACTIVE);
            MIGroup group = new MIGroup(category.internalId, new ArrayList<>(0), names, statuses);
            locationService.groups.add(group);
            nextId++;
        }

        // Groups reach the native search only if the whole pass finished without being cancelled.
        if (!locationService.cancelled.get()) {
            locationService.nativeSearch.setGroups(locationService.groups);
        }
    }

    /**
     * Get the PositionProvider
     *
     * @return the set PositionProvider
     */
    public static PositionProvider getPositionProvider() {
        if (!Preconditions.isInitialized()) {
            return null;
        }
        return instance.positionProvider;
    }

    /**
     * This function will stop the device positioning.
     */
    public static void stopPositioning() {
        if (!Preconditions.checkInitialized(QuadaRix::warnStopPositioning)) {
            //noinspection UnnecessaryReturnStatement
            return;
        }

        QuadaRix instance = QuadaRix.instance;

        // Positioning is started or stopped only for a provider supplied through
        // setPositionProvider, which sets this flag.
        if (!instance.stateFlags.hasFlags(FLAG_POSITION_PROVIDER_EXTERNALLY_SUPPLIED)) {
            return;
        }

        if (instance.positionProvider != null) {
            if (instance.positionProvider.isRunning()) {
                instance.updatePositionListeners(true);
                instance.positionProvider.stopPositioning(null);
            }
        }
    }

    private static void warnStopPositioning() {
        if (dbglog.isDeveloperMode()) {
            dbglog.LogW(logTag, "stopPositioning: QuadaRix not initialized");
        }
    }

    // Each listener is removed before it is optionally added again. Passing true therefore
    // re-registers without duplicates, and false only detaches.
    private void updatePositionListeners(boolean assign) {
        if (positionProvider != null) {
            if (this.positionListeners != null) {
                for (OnPositionUpdateListener listener : positionListeners) {
                    positionProvider.removeOnPositionUpdateListener(listener);
                    if (assign) {
                        positionProvider.addOnPositionUpdateListener(listener);
                    }
                }
            }
        }
    }

    /**
     * This function will start positioning using the device,
     * will only start the positioning of the device.
     */
    public static void startPositioning() {
        if (!Preconditions.checkInitialized(QuadaRix::warnStartPositioning)) {
            //noinspection UnnecessaryReturnStatement
            return;
        }

        QuadaRix instance = QuadaRix.instance;

        if (!instance.stateFlags.hasFlags(FLAG_POSITION_PROVIDER_EXTERNALLY_SUPPLIED)) {
            return;
        }

        if (instance.positionProvider != null) {
            if (!instance.positionProvider.isRunning()) {
                instance.updatePositionListeners(true);
                instance.positionProvider.startPositioning(getApiKeyOrEmpty());
            }
        }
    }

    private static void warnStartPositioning() {
        if (dbglog.isDeveloperMode()) {
            dbglog.LogW(logTag, "startPositioning: QuadaRix not initialized");
        }
    }

    /**
     * This function will set the Position Provider,
     * which is used to trigger positioning using the device sensors.
     * Can be set to null to remove postion provider.
     *
     * @param positionProvider - PositionProvider
     */
    public static void setPositionProvider(PositionProvider positionProvider) {
        if (!Preconditions.checkInitialized(QuadaRix::warnSetPositionProvider)) {
            //noinspection UnnecessaryReturnStatement
            return;
        }

        final QuadaRix instance = QuadaRix.instance;

        if (positionProvider != null) {
            instance.positionProvider = positionProvider;
            instance.updatePositionListeners(true);
            instance.stateFlags.setFlags(FLAG_POSITION_PROVIDER_EXTERNALLY_SUPPLIED);
        } else {
            if (instance.positionProvider != null) {
                if (instance.positionProvider.isRunning()) {
                    instance.positionProvider.stopPositioning(null);
                }

                instance.updatePositionListeners(false);

                instance.positionProvider.terminate();
                instance.positionProvider = null;
            }

            instance.stateFlags.clearFlags(FLAG_POSITION_PROVIDER_EXTERNALLY_SUPPLIED);
        }
    }

    private static void warnSetPositionProvider() {
        if (dbglog.isDeveloperMode()) {
            dbglog.LogW(logTag, "setPositionProvider: QuadaRix not initialized");
        }
    }

    /**
     * This function will set the Image Provider.
     *
     * @param imageProvider - ImageProvider
     */
    public static void setImageProvider(ImageProvider imageProvider) {
        if (!Preconditions.isInitialized()) {
            return;
        }

        final QuadaRix instance = QuadaRix.instance;

        // A supplied provider is installed and flagged as externally supplied. Passing null
        // installs the default.
        if (imageProvider != null) {
            instance.imageProvider = imageProvider;
        } else {
            if (instance.imageProvider != null) {
                instance.imageProvider = null;
            }
            instance.imageProvider = MPImageProvider.get();
        }

        if (imageProvider != null) {
            instance.stateFlags.setFlags(FLAG_IMAGE_PROVIDER_EXTERNALLY_SUPPLIED);
        }
    }

    /**
     * Get the ImageProvider
     *
     * @return - the set ImageProvider
     */
    public static ImageProvider getImageProvider() {
        if (!Preconditions.isInitialized()) {
            // Before initialization, a provider that does nothing is returned instead of null.
            // Callers such as clearCachedData can then call it without checking.
            return new ImageProvider() {
                @Override
                public void loadImageAsync(String url, OnSingleImageLoadedListener imageLoadedListener) {
                }

                @Override
                public void loadImagesAsync(List<String> urls, OnMultipleImagesLoadedListener pinImagesInfoLoadedListener) {
                }

                @Override
                public void clearCache() {
                }

                @Override
                public void terminate() {
                }
            };
        }

        // Callers receive the provider stored in the instance field, or the shared default when
        // none is set.
        return instance.imageProvider != null ? instance.imageProvider : MPImageProvider.get();
    }

    /**
     * QuadaRix has received an event from the Android Framework:
     * Task Termination
     * <p>
     * Releases the SDK's resources and resets its state.
     */
    public static void onApplicationTerminate() {
        // When the instance exists but was never started, only its first MapControl is destroyed
        // and the instance is dropped. None of the loader or location teardown runs.
        if (instance == null || !isStarted()) {
            if (instance != null) {
                if (instance.getMapControl() != null)
                    instance.getMapControl().onDestroy();
                instance = null;
            }
            return;
        }

        final QuadaRix instance = QuadaRix.instance;
        if (dbglog.isDeveloperMode()) {
            dbglog.LogI(logTag, "EXTERNAL EVENT - iOnApplicationTerminate - ( BEGIN )");
        }

        // Flag for 'terminating'
        instance.setTerminating();

        // finish any ongoing positioning
        setPositionProvider(null);

        // stop any mapcontrols
        if (instance.mapControls != null) {
            for (MapControl mapControl : instance.mapControls) {
                if (mapControl != null) {
                    // Only MapControls with no attachments are destroyed here.
                    if (mapControl.attachCount <= 0) {
                        mapControl.onDestroy();
                    }
                }
            }
        }

        MPImageProvider.get().terminate();

        AsyncExecutor.stopWorker();

        AsyncExecutor.shutdown();

        // Clear cached data
        clearCachedData(true);

        // Null data loaders
        if (instance.solutionLoader != null) {
            instance.solutionLoader.terminate();
            instance.solutionLoader = null;
        }

        if (instance.appConfigLoader != null) {
            instance.appConfigLoader.terminate();
            instance.appConfigLoader = null;
        }

        if (instance.venueLoader != null) {
            instance.venueLoader.terminate();
            instance.venueLoader = null;
        }

        if (instance.buildingLoader != null) {
            instance.buildingLoader.terminate();
            instance.buildingLoader = null;
        }

        if (instance.categoryLoader != null) {
            instance.categoryLoader.terminate();
            instance.categoryLoader = null;
        }

        if (instance.graphLoader != null) {
            instance.graphLoader.terminate();
            instance.graphLoader = null;
        }

        // Terminate LocationsService
        if (instance.locationService != null) {

            // The service's cancelled flag is set before its sources are terminated, so a group
            // pass still running stops at its next check.
            instance.locationService.cancelled.set(true);
            if (instance.locationService.sources != null) {
                for (MPLocationSource locationSource : instance.locationService.sources) {
                    locationSource.terminate();
                    if (locationSource instanceof MPQuadaRixLocationSource) {
                        if (instance.locationService.defaultSource != null) {
                            instance.locationService.defaultSource.terminate();
                            instance.locationService.defaultSource = null;
                        }
                    }
                }
                instance.locationService.sources.clear();
                instance.locationService.sources = null;
            }

            if (instance.locationService.defaultSource != null) {
                instance.locationService.defaultSource.terminate();
                instance.locationService.defaultSource = null;
            }
            LocationManager2.instance = null;
            instance.locationService = null;

        }

        instance.locationsObserver = null;

        instance.googleApiKey = null;

        // Clear LanguageManager
        LanguageManager lm = LanguageManager.getInstance();
        lm.solution = null;
        lm.pendingLanguage = null;
        lm.locale = null;
        lm.currentLanguage = null;
        lm.didChangeListeners.clear();
        lm.willChangeListeners.clear();

        // Reset state
        instance.state = STATE_NOT_INITIALIZED;

        // Unregistering needs the weakly held context to still be alive at termination.
        instance.applicationContextRef.get().unregisterComponentCallbacks(instance.componentCallbacks);

        if (instance.getMapControl() != null)
            instance.getMapControl().onDestroy();

        // Release instance
        QuadaRix.instance = null;

        if (dbglog.isDeveloperMode()) {
            dbglog.LogI(logTag, "EXTERNAL EVENT - iOnApplicationTerminate - ( END )");
        }


    }

    /**
     * QuadaRix has received an event from the Android Framework:
     * OnLowMemory
     *
     * @deprecated This method does nothing
     */
    @Deprecated
    public static void onApplicationLowMemory() {
    }

    /**
     * QuadaRix has received an event from the Android Framework:
     * TrimMemory. This method does nothing.
     *
     * @param level low memory level
     */
    public static void onApplicationTrimMemory(int level) {
    }

    private synchronized void setTerminating() {
        stateFlags.setFlags(FLAG_TERMINATING);
    }

    /*package*/
    final synchronized boolean isTerminating2() {
        return stateFlags.hasFlags(FLAG_TERMINATING);
    }


    /**
     * Sets whether the SDK is allowed to download data.
     *
     * @param allowDownload {@code true} when allow to download data {@code false} to disable
     */
    public static void allowToDownloadData(boolean allowDownload) {
        if (!Preconditions.isInitialized()) {
            return;
        }
        MPConnectivityUtils.setAllowedToDownloadData(allowDownload);
    }

    /**
     * Method to check whether {@code allowToDownloadData(boolean allowDownload)} has
     * been set to {@code true} or {@code false}.
     *
     * @return {@code true} or {@code false} depending on {@code allowToDownloadData(boolean)}
     */
    public static boolean isAllowedToDownloadData() {
        if (!Preconditions.checkInitialized(QuadaRix::warnDownloadData)) {
            return true;
        }
        return MPConnectivityUtils.isAllowedToDownloadData();
    }

    private static void warnDownloadData() {
        if (dbglog.isDeveloperMode()) {
            dbglog.LogW(logTag, "isAllowedToDownloadData: QuadaRix not initialized");
        }
    }

    /**
     * Method used to check network connectivity to check either if the SDK
     * is able to make network cals.
     *
     * @return {@code true} if connected, {@code false} if not connected
     */
    public static boolean isOnline() {
        if (!Preconditions.checkInitialized(QuadaRix::warnIsOnline)) {
            return true;
        }
        return MPConnectivityUtils.isOnline();
    }

    private static void warnIsOnline() {
        if (dbglog.isDeveloperMode()) {
            dbglog.LogW(logTag, "isOnline: QuadaRix not initialized");
        }
    }

    /**
     * Use this function to set a list of new location sources for the MPController to get locations from.
     * Must be called directly after {@link #initialize(Context, String)} or onReadyListener. The list can be null, which will make it default to QuadaRixLocationSource.
     * The result of the call will be notified on the listener when the QuadaRixLocationSource has configured the new list and is ready to process locations from the new sources.
     * Calling this will override the default provider and removes old location sources.
     *
     * @param locationProviders the locationProviders that should be used to fetch locations for the automatic updating of the MPController
     * @param listener          the listener that will be notified of the result of setting the locationProviders
     */
    public static void setLocationSources(final MPLocationSource[] locationProviders, OnResultReadyListener listener) {
        if (!Preconditions.isInitialized()) {
            return;
        }

        // Sources are fixed once the first synchronization has started. Developer mode throws, and
        // other builds report error 20.
        if (hasSynchronizeContentBeenCalled()) {
            if (dbglog.isDeveloperMode()) {
                throw new QuadaRixException(dbglog.GENERAL_TAG + logTag + ".setLocationSources(): Can't set the providers once the first sync has run");
            }

            if (listener != null) {
                MIError error = new MIError(20, logTag + ".setLocationSources(): Can't set location sources once the first sync has run");
                listener.onResultReady(error);
            }

            return;
        }

        QuadaRix instance = QuadaRix.instance;

        if (instance.locationService.hasSources()) {
            String message = logTag + ".setLocationSources(): Location sources have already been added";
            if (dbglog.isDeveloperMode()) {
                throw new QuadaRixException(dbglog.GENERAL_TAG + message);
            }

            if (listener != null) {
                MIError error = new MIError(20, message);
                listener.onResultReady(error);
            }

            return;
        }

        // The calling thread is recorded now, so the result can later be delivered on the UI
        // thread if the call came from there.
        boolean notifyOnMainThread = AsyncExecutor.isOnUiThread();

        final int state = instance.state;
        // Sources set before initialization has settled are deferred through a state listener.
        // Only one pending listener is kept in the static field, so a second early call replaces
        // the stored reference.
        boolean setup = state == STATE_NOT_INITIALIZED || state == STATE_INITIALIZING || state == STATE_RESOLVING_GATEWAY || state == STATE_INITIALIZED;
        if (setup) {

            pendingStateListener = (newState, prevState) -> onSourcesStateChanged(instance, notifyOnMainThread, locationProviders, listener, newState, prevState);

            instance.addStateListener(pendingStateListener);
        } else {
            instance.setLocationSourcesInternal(notifyOnMainThread, locationProviders, listener);
        }
    }

    static OnInternalStateChangedListener pendingStateListener;

    private static void onSourcesStateChanged(QuadaRix instance, boolean notifyOnMainThread, MPLocationSource[] locationProviders, OnResultReadyListener listener, int newState, int prevState) {
        instance.removeStateListener(pendingStateListener);

        pendingStateListener = null;

        // Any state from STATE_INITIALIZE_FAILED (4) upward applies the pending sources, including
        // synchronizing (5) and ready (6). The listener is removed first, so it runs at most once.
        if (newState >= STATE_INITIALIZE_FAILED) {
            instance.setLocationSourcesInternal(notifyOnMainThread, locationProviders, listener);
        }
    }

    private void setLocationSourcesInternal(boolean notifyOnMainThread, MPLocationSource[] locationProviders, OnResultReadyListener listener) {
        OnResultReadyListener resultListener = (error) -> notifySourcesSet(listener, notifyOnMainThread, error);
        attachLocationSources(locationProviders, resultListener);
    }

    private static void notifySourcesSet(OnResultReadyListener listener, boolean notifyOnMainThread, MIError error) {
        if (listener == null) {
            return;
        }

        if (notifyOnMainThread) {
            AsyncExecutor.runOnUiThread(() -> deliverSourcesResult(listener, error));
        } else {
            AsyncExecutor.execute(() -> invokeResultNow(listener, error));
        }
    }

    private static void deliverSourcesResult(OnResultReadyListener listener, MIError error) {
        listener.onResultReady(error);
    }

    private static void invokeResultNow(OnResultReadyListener listener, MIError error) {
        listener.onResultReady(error);
    }

    /**
     * Returns the map styles of the default venue.
     *
     * @return mapStyles List<MapStyle>
     */
    public static List<MapStyle> getMapStyles() {
        if (!QuadaRix.isReady()) {
            return new ArrayList<>(1);
        }

        VenueCollection venueCollection = QuadaRix.getVenues();
        if (venueCollection == null || venueCollection.getDefaultVenue() == null) {
            return new ArrayList<>(1);
        }

        return venueCollection.getDefaultVenue().getMapStyles();
    }

    /**
     * Get the Maps Indoors Live Location source. Use this to push location updates along the lines
     * of Positioning update or other updates regarding locations. MP should be running in Auto or manual mode
     *
     * @return the location source
     */
    public static MPLocationSource getQuadaRixLocationSource() {
        if (!Preconditions.isInitialized()) {
            return null;
        }

        QuadaRix instance = QuadaRix.instance;

        if (dbglog.isDeveloperMode() && instance.state == 0) {
            throw new QuadaRixException(dbglog.GENERAL_TAG + logTag + ".getQuadaRixLocationSource(): Must be called AFTER calling QuadaRix.initialize()");
        }

        return instance.locationService != null ? instance.locationService.getLiveSource() : null;
    }

    private void attachLocationSources(final MPLocationSource[] locationProviders, OnResultReadyListener listener) {
        if (locationService == null) {
            listener.onResultReady(new MIError(1040));
            return;
        }

        if (locationsObserver == null) {
            locationsObserver = new MPLocationsObserver() {
                @Override
                public void onLocationsUpdated(List<MPLocation> locationsUpdated, MPLocationSource locationSource) {
                    if (locationsUpdated != null) {
                        notifyLocationsUpdated(locationsUpdated, locationSource.getSourceId());
                    }
                }

                @Override
                public void onLocationsDeleted(List<MPLocation> locationsDeleted, MPLocationSource locationSource) {
                    if (locationsDeleted != null) {
                        notifyLocationsDeleted(locationsDeleted, locationSource.getSourceId());
                    }

                }

                @Override
                public void onStatusChanged(MPLocationSourceStatus newStatus, MPLocationSource locationSource) {
                    AsyncExecutor.execute(() -> dispatchStatus(newStatus, locationSource));
                }

                private void dispatchStatus(MPLocationSourceStatus newStatus, MPLocationSource locationSource) {
                    notifyStatusChanged(newStatus, locationSource.getSourceId());
                }
            };
        }

        AsyncExecutor.runInBackground(() -> configureLocationSources(locationProviders, listener));
    }

    private void configureLocationSources(MPLocationSource[] locationProviders, OnResultReadyListener listener) {
        LocationManager2 locationService = this.locationService;
        MPLocationsObserver observer = this.locationsObserver;
        OnResultReadyListener resultListener = (error) -> onLocationSourcesConfigured(locationProviders, listener, error);
        Preconditions.assertBackgroundThread();
        locationService.observer = observer;
        // Old sources lose the public observer and the list is emptied before the new sources are
        // added. A source that is dropped stops reporting here.
        if (!locationService.sources.isEmpty()) {
            for (MPLocationSource locationSource : locationService.sources) {
                locationSource.removeLocationsObserver(locationService.observer);
            }
            locationService.sources.clear();
        }
        if (locationProviders != null && locationProviders.length > 0) {
            for (MPLocationSource locationSource : locationProviders) {
                if (!locationService.sources.contains(locationSource)) {
                    locationService.sources.add(locationSource);
                }
            }
        } else {
            // With no providers given, the live source is used. Removing it before adding it keeps
            // a single entry.
            MPLocationSource liveSource = locationService.getLiveSource();
            locationService.sources.remove(liveSource);
            locationService.sources.add(liveSource);
        }
        int sourceCount = locationService.sources.size();
        for (int i = 0; i < sourceCount; i++) {
            MPLocationSource locationSource = locationService.sources.get(i);
            // Both observers are removed before being added again, so a source that was already
            // registered is not notified twice.
            locationSource.removeLocationsObserver(locationService.observer);
            locationSource.addLocationsObserver(locationService.observer);
            locationSource.removeLocationsObserver(locationService.internalObserver);
            locationSource.addLocationsObserver(locationService.internalObserver);
        }
        ArrayList<MILocationSource> nativeSources = new ArrayList<>(1);
        nativeSources.add(locationService.nativeLocationSource);
        locationService.nativeSearch.registerLocationSources(nativeSources);
        locationService.fetchLocations(false, resultListener);
    }

    private void onLocationSourcesConfigured(final MPLocationSource[] locationProviders, OnResultReadyListener listener, MIError setLocationSourcesError) {
        // When there is no error, the flags show which kinds of source were supplied. A null array
        // counts as the live source. Both flags are cleared first, so stale bits are not kept.
        if (setLocationSourcesError == null) {
            // NOTE only one of following FLAG flags will be set - however BOTH will be cleared

            stateFlags.clearFlags(FLAG_LOCATION_PROVIDER_EXTERNALLY_SUPPLIED | FLAG_LIVE_DATA_SOURCE_EXTERNALLY_SUPPLIED);
            if (locationProviders != null) {
                for (MPLocationSource locationSource : locationProviders) {
                    if (locationSource instanceof MPQuadaRixLocationSource) {
                        stateFlags.setFlags(FLAG_LIVE_DATA_SOURCE_EXTERNALLY_SUPPLIED);
                    } else {
                        stateFlags.setFlags(FLAG_LOCATION_PROVIDER_EXTERNALLY_SUPPLIED);
                    }
                }

            } else {
                stateFlags.setFlags(FLAG_LIVE_DATA_SOURCE_EXTERNALLY_SUPPLIED);
            }
            listener.onResultReady(null);
            return;
        }

        listener.onResultReady(setLocationSourcesError);

    }

    /**
     * This function returns all the location objects that are currently loaded.
     *
     * @return List of MPLocation objects, an empty list will be returned when no locations are loaded.
     */
    public static List<MPLocation> getLocations() {
        if (!Preconditions.isInitialized()) {
            return new ArrayList<>(1);
        }

        List<MPLocation> locations = instance.getLocationsLoaded();
        // The result is never null. Callers always get a copy, so changing it does not touch the
        // service's list.
        if (locations == null) {
            locations = new ArrayList<>(1);
        }

        // Return a copy of the list
        return Utils.copyList(locations);
    }

    /**
     * Find a {@literal MPLocation} by using the LocationId.
     *
     * @param locationId - then locationId
     * @return Returns a {@literal MPLocation} Object
     */
    public static MPLocation getLocationById(final String locationId) {
        if (!Preconditions.isInitialized()) {
            return null;
        }

        if (TextUtils.isEmpty(locationId)) {
            return null;
        }

        MPLocation foundLocation = null;
        if (instance.locationService != null) {
            foundLocation = instance.locationService.getLocationById(locationId);
        } else {
            if (dbglog.isDeveloperMode()) {
                throw new QuadaRixException(dbglog.GENERAL_TAG + logTag + ".getLocationById() - [internal] locationService is null");
            }
        }

        return foundLocation;
    }

    /**
     * This function gets the locations based on the MPQuery and MPFilter that match the optional MPQuery and MPFilter restrictions.
     * The result is return asynchronous.
     *
     * @param query    MPQuery<MPLocation> - Search parameters
     * @param filter   MPFilter             - Filter parameters
     * @param callback OnLocationsReadyListener
     */
    public static void getLocationsAsync(MPQuery query, MPFilter filter, OnLocationsReadyListener callback) {
        if (!Preconditions.isInitialized()) {
            return;
        }

        LocationManager2 locationService = instance.locationService;
        if (locationService == null) {
            if (callback != null) {
                callback.onLocationsReady(null, new MIError(1040));
            }
            return;
        }

        // Without a callback no query is made, since nothing could receive the result.
        if (callback != null) {
            locationService.queryLocationsAsync(query, filter, callback);
        }
    }

    /**
     * Method will add a listener of type {@link MPLocationSourceOnStatusChangedListener} to instance
     *
     * @param listener listener
     */
    public static void addLocationSourceOnStatusChangedListener(final MPLocationSourceOnStatusChangedListener listener) {
        // Return if provide listener is null
        if (listener == null) {
            return;
        }

        if (!Preconditions.isInitialized()) {
            return;
        }

        final QuadaRix instance = QuadaRix.instance;

        if (instance.locationSourceStatusListeners == null) {
            instance.locationSourceStatusListeners = new ArrayList<>(2);
        }
        instance.locationSourceStatusListeners.remove(listener); // remove in case it was already registered - OK for null
        instance.locationSourceStatusListeners.add(listener);
    }

    /**
     * Method will remove a listener of type {@link MPLocationSourceOnStatusChangedListener} to instance
     *
     * @param listener the listener to remove
     */
    public static void removeLocationSourceOnStatusChangedListener(final MPLocationSourceOnStatusChangedListener listener) {
        // Return if provide listener is null
        if (listener == null) {
            return;
        }

        final QuadaRix instance = QuadaRix.instance;

        // Remove listeners
        if (instance != null && instance.locationSourceStatusListeners != null) {
            instance.locationSourceStatusListeners.remove(listener);
        }
    }
}
