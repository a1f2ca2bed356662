/*
 * Runs as a foreground Android service that scans for Bluetooth beacons and gives each sighting
 * one role, checked in this order: alarm, distance, location, then event. A START intent reads the
 * configuration, shows the monitor notification and starts the scanner, whose callback sends each
 * beacon to the first filter that accepts it. An alarm beacon starts a cancellable countdown
 * notification; when the countdown ends, the last known location goes to the server. Distance and
 * location readings are queued in a store that a scheduler flushes every 30 seconds. Event beacons
 * go into a time-stamped map that a background thread turns into a list once a second; it posts
 * the list on the EventBus and exposes it through the binder. The beacon map is guarded by
 * _lockBeaconTimeList and the last location by _lockLocation, because the scanner callback,
 * scheduler threads, countdown thread and location callbacks all touch them.
 */
package com.belsaro.mdc.android.advancedfeatures.beacon;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringTokenizerUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.beacon.config.BeaconParams;
import com.belsaro.mdc.android.advancedfeatures.beacon.customdistace.DistanceHistogramCalculator;
import com.belsaro.mdc.android.advancedfeatures.beacon.model.AlarmBeaconLocationSendData;
import com.belsaro.mdc.android.advancedfeatures.beacon.model.BeaconExtraData;
import com.belsaro.mdc.android.advancedfeatures.beacon.model.LocationAndDistanceBeaconSendData;
import com.belsaro.mdc.android.advancedfeatures.beacon.store.LocationAndDistanceBeaconStore;
import com.belsaro.mdc.android.advancedfeatures.beacon.sync.SyncBeaconClient;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.messaging.FrBaseTopics;
import com.belsaro.mdc.android.model.MdcBeacon;
import com.belsaro.mdc.android.model.eventbus.BeaconDiscoveredEvent;
import com.belsaro.mdc.android.model.eventbus.ChangedAppConfigEvent;
import com.belsaro.mdc.android.model.eventbus.MessageTopicEvent;
import com.belsaro.mdc.android.notification.MdcNotificationManager;
import com.belsaro.mdc.android.os.MScheduler;
import com.belsaro.mdc.android.util.BeepUtil;
import com.belsaro.mdc.android.util.DateTimeUtil;

import belsaro.com.gulliverbeaconlibrary.Beacon;
import belsaro.com.gulliverbeaconlibrary.BeaconScanner;
import belsaro.com.gulliverbeaconlibrary.ExtraDataField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements MScheduler.Callback so that the scheduler built in onCreate can call onScheduledEvent
 * with the name of the interval that fired.
 */
public class BeaconService extends Service implements MScheduler.Callback {

    private static final String TAG = "BEACON_SERVICE";

    private static final boolean DEBUG_BEACON_DISTANCE = false;
    private static final boolean DEBUG_BEACON_LOCATION = false;
    private static final boolean DEBUG_BEACON_EVENT = false;
    private static final boolean DEBUG_BEACON_ALARM = false;
    /**
     * True when any of the four flags above is true; with all of them false it is false.
     */
    private static final boolean DEBUG_BEACON = DEBUG_BEACON_DISTANCE | DEBUG_BEACON_LOCATION | DEBUG_BEACON_EVENT | DEBUG_BEACON_ALARM;

    /**
     * Sent by callers to begin scanning; the cancel action below is only built by this service for
     * the alarm notification's button.
     */
    public static final String INTENT_ACTION_START    = "START";
    private static final String INTENT_ACTION_CANCEL_ALARM = "CANCEL_ALARM";

    /**
     * The two ids keep the persistent monitor notification and the alarm countdown notification
     * apart, so cancelling one never removes the other.
     */
    private static final int MONITOR_NOTIFICATION_ID = 18672;
    private static final int ALARM_NOTIFICATION_ID = 18675;

    /**
     * Name of the extra data field registered on the scanner's parser; the store methods read the
     * battery level back under this same name.
     */
    private static final String BEACON_BATTERY_FIELD_NAME = "battery";

    /**
     * Distance readings with an RSSI at or below this value are ignored; -90 is rejected and -89
     * is accepted.
     */
    private static final int DISTANCE_MIN_RSSI = -90;
    /**
     * Event beacons not seen again within this many milliseconds are dropped from the map by the
     * compute thread.
     */
    private static final int MAX_BEACON_AGE_MILLIS = 30000;
    private static final int LIMIT_BEACON_AGE = 5000;
    /**
     * The compute thread treats a beacon as moved only when its distance differs from the previous
     * round by more than this many meters.
     */
    private static final double MIN_BEACON_DISTANCE_TO_CHANGE_METERS = 0.5;
    private static final double LIMIT_MIN_BEACON_DISTANCE_TO_CHANGE = 0.5;

    /**
     * Both scheduler intervals are in milliseconds, so each fires every 30 seconds.
     */
    private static final int SCHEDULER_SEND_LOCATION_DISTANCE_INTERVAL = 30*1000;
    private static final String SCHEDULER_SEND_LOCATION_DISTANCE_NAME = "SEND_LD_DATA";

    private static final int SCHEDULER_UPDATE_LOCATION_INTERVAL = 30*1000;
    private static final String SCHEDULER_UPDATE_LOCATION_NAME = "UPDATE_LOCATION";

    /**
     * Minimum gap in milliseconds between two proximity beeps, compared against
     * System.currentTimeMillis differences in doDistanceAlarm.
     */
    private static final int DISTANCE_ALARM_MIN_INTERVAL = 300;
    private static final boolean DISTANCE_ALARM_MAX_VOLUME = false;

    private static final String DISTANCE_BEACON_BT_NAME = "G_HGAP";
    private static final String LOCATION_BEACON_BT_NAME = "G_HROOM";

    /**
     * Filled by readConfigParams and passed to SyncBeaconClient for both the periodic data upload
     * and the alarm send.
     */
    private String mServerBaseUrl, mServerArea, mServerUser;
    private MScheduler mScheduler;

    private BeepUtil mBeepUtil;

    /* =========================================================================*/
    /*                            Start: BEACON PARAMS                          */
    /* =========================================================================*/
    private boolean mBeaconEnabled = false;
    /**
     * The event region filters are strings compared to the beacon ids' text; an empty string
     * accepts any value for that id.
     */
    private boolean mEventBeaconEnabled = false;
    private String mEventBeaconRegionUuid = "";
    private String mEventBeaconRegionMajor = "";
    private String mEventBeaconRegionMinor = "";
    private boolean mAlarmMonitorBeaconEnabled = false;
    /**
     * The three alarm lists are filled from ';'-separated config values and checked independently
     * of each other, so with UUIDs [A], majors [1,2] and minors [5], both A/1/5 and A/2/5 match.
     */
    private ArrayList<String> mAlarmBeaconUuid =  new ArrayList<>();
    private ArrayList<Integer> mAlarmBeaconMajor = new ArrayList<>();
    private ArrayList<Integer> mAlarmBeaconMinor = new ArrayList<>();

    //------------------
    private boolean mDistanceBeaconEnabled = false;
    /**
     * Distance beacons must equal this UUID and major, and their minor must differ from
     * mDistanceBeaconMinor.
     */
    private String mDistanceBeaconUuid = "";
    private String mDistanceBeaconMajor = "";
    private String mDistanceBeaconMinor = "";
    /**
     * A computed distance greater than 0 and at most this many meters triggers a beep and is
     * stored; for example, 0.8 is kept with the default of 1 and 1.2 is not.
     */
    private double mDistanceBeaconRangeMeters = 1;
    /**
     * Zero means no override: the distance calculator keeps the 1-meter RSSI taken from its device
     * specs.
     */
    private double mDistanceBeaconDevice1MeterRssi = 0;
    private String mDistanceBeaconDevicesSpecs  = "";
    /**
     * A percentage applied to the absolute 1-meter RSSI; with -60 and 10, the calculator gets 60 +
     * 6 = 66.
     */
    private int mDistanceBeaconLocalSensibility = 0;

    //------------------
    private boolean mLocationBeaconEnabled = false;
    private String mLocationBeaconUuid = "";
    private String mLocationBeaconMajor = "";
    /**
     * Location beacons match on UUID and major only; any minor is accepted.
     */
    private double mLocationBeaconRangeMeters = 4;
    private double mLocationBeaconDevice1MeterRssi = 0;
    private String mLocationBeaconDevicesSpecs  = "";

    //------------------
    private int mAlarmTimeoutSec = 10;
    /**
     * After an alarm beacon is accepted, further alarm sightings are ignored for this many
     * seconds.
     */
    private int mAlarmIntervalSec = 30;

    /* ==========================================================================*/
    /*                            End: BEACON PARAMS                             */
    /* ==========================================================================*/

    /* ==========================================================================*/
    /*                          Start: BEACON PRIVATE                            */
    /* ==========================================================================*/
    private AtomicBoolean mAlarmDiscoveredBeacon = new AtomicBoolean(false);
    /**
     * A sleeping thread that clears the discovered flag after mAlarmIntervalSec; each new
     * discovery interrupts the previous thread before starting a new one.
     */
    private Thread        mAlarmDiscoveredResetThread = null;

    /**
     * The countdown thread of the current alarm notification; interrupting it during a one-second
     * wait cancels the alarm.
     */
    private Thread mAlarmNotificationThread = null;

    private long mLastDistanceAlarm = 0;

    /**
     * Set to the time of every scanner callback, whatever role the beacon turns out to have.
     */
    private long mLastScanEvent = 0;
    /**
     * The last known location, replaced only under _lockLocation. mLastLocationUpdated is stamped
     * on every non-null fix, even when the fix is not kept.
     */
    private Location mLastLocation = null;
    private long mLastLocationUpdated = 0;

    /**
     * Both calculators are created on first use from their device spec strings, so nothing is
     * built for a role that never matches.
     */
    private DistanceHistogramCalculator mLocationBeaconCalcDistance;
    private DistanceHistogramCalculator mDistanceBeaconCalcDistance;
    /**
     * The calculator's own 1-meter RSSI, captured once when it is created; the local sensibility
     * falls back to it when no override is configured.
     */
    private double mDistanceBeaconDefault1MeterRssi = 0;

    private BeaconScanner mBeaconScanner = null;
    /**
     * Static locks, so every instance of this class shares the same two monitors.
     */
    private static final Object _lockBeaconTimeList = new Object();
    private static final Object _lockLocation = new Object();
    /**
     * Keyed by "id1-id2-id3". The scanner callback writes it and the compute thread prunes it,
     * always under _lockBeaconTimeList.
     */
    private HashMap<String, BeaconTime> mHsBeaconTimeList = null;
    private ComputeBeaconsThread  mComputeBeaconsThread = null;

    /* ==========================================================================*/
    /*                          End: BEACON PRIVATE                              */
    /* ==========================================================================*/

    public class BeaconServiceBinder extends Binder {
        public BeaconService getService() {
            return BeaconService.this;
        }
    }

    private IBinder mBinder = new BeaconServiceBinder();

    /**
     * The map is created here so that clearCurrentBeaconsList in onStartCommand always finds it.
     */
    public BeaconService() {
        mHsBeaconTimeList = new HashMap<>();
    }

    /**
     * Sets up the two 30-second intervals, each run on a new thread, and registers for EventBus
     * events. Reading config and scanning wait for a START intent.
     */
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "BeaconService.onCreate: Initialized, Service connecting...");

        mBeepUtil = new BeepUtil(this);

        //Create the scheduler (per inviare i dati post distance, post location)
        mScheduler = new MScheduler(this);
        mScheduler.addInterval(SCHEDULER_SEND_LOCATION_DISTANCE_NAME, SCHEDULER_SEND_LOCATION_DISTANCE_INTERVAL, MScheduler.EventThread.NEW);
        mScheduler.addInterval(SCHEDULER_UPDATE_LOCATION_NAME, SCHEDULER_UPDATE_LOCATION_INTERVAL, MScheduler.EventThread.NEW);
        mScheduler.start();

        //EventBus subscribe
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = StringUtils.trim(intent.getAction());
            Logger.d(TAG, "BeaconService.onStartCommand intent action: " + action);
            switch (action) {
                case INTENT_ACTION_START: {
                    // Clears both the raw map and the compute thread's lists, so a restart does
                    // not report beacons from the previous session.
                    clearCurrentBeaconsList();
                    //Read config params
                    readConfigParams();

                    startForegroundService();
                    startBeaconRanging();
                }
                break;

                case INTENT_ACTION_CANCEL_ALARM: {
                    // Reached through the Cancel button that showAlarmNotification attaches to the
                    // countdown notification.
                    cancelAlarmNotification();
                }
                break;
            }
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(TAG, "BeaconService.onBind");
        return mBinder;
    }

    @Override
    public void onDestroy() {
        stopForegroundService();
        unsubscribeFrom30SecTopic();
        if (mScheduler != null)
            mScheduler.stop();

        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        Logger.d(TAG, "BeaconService.onDestroy");
    }

    /** Method for clients */
    public Collection<MdcBeacon>  getCurrentBeaconsList() {
        if (mComputeBeaconsThread != null)
            return mComputeBeaconsThread.getCurrentBeaconsList();
        return null;
    }

    /**
     * The map is cleared under its own lock before the thread's lists are cleared under theirs, so
     * neither lock is held while taking the other.
     */
    public void  clearCurrentBeaconsList() {
        synchronized (_lockBeaconTimeList) {
            mHsBeaconTimeList.clear();
        }
        if (mComputeBeaconsThread != null)
            mComputeBeaconsThread.clearCurrentBeaconsList();
    }

    /** Notifiche sincronizzazione */
    @Subscribe
    public void onMessageTopicEvent(MessageTopicEvent messageTopicEvent) {
        if (messageTopicEvent.getTopic().contains("mdcBeaconLocationAlarm-30")) {
            Logger.d(TAG, "BeaconService.onMessageTopicEvent: " + messageTopicEvent);

            //Esegue l'interrogazione della posizione anche se è passato il tempo, per mantenere aggiornata la posizione
            if (mAlarmMonitorBeaconEnabled && (System.currentTimeMillis() - mLastLocationUpdated > TimeUnit.MINUTES.toMillis(2))) {
                updateLocation();
            }

            //Riavvia la scansione dei beacon se la posizione non è aggiornata da più di un minuto
            if (System.currentTimeMillis() - mLastLocationUpdated > TimeUnit.MINUTES.toMillis(1)) {
                startBeaconRanging();
            }
        }

        Log.d(TAG, "onMessage from topic: " + messageTopicEvent.getTopic());
    }

    /** Modfiche parametri config */
    @Subscribe
    public void onChangedAppConfigEvent(ChangedAppConfigEvent changedAppConfigEvent) {
        Logger.d(TAG, "BeaconService.onChangedAppConfigEvent: " + changedAppConfigEvent);
        String category = changedAppConfigEvent.getCategory();
        // The scanner is not restarted here; its callback reads the enabled flags on every
        // sighting, so new flags apply from the next scanned beacon.
        if (category.contains("BEACON")) {
            //Aggiorna i singleton
            BeaconParams.getInstance().reload();
            //Legge i parametri
            readConfigParams();
            //Inizializza i parametri
            init();
            //Aggiorna la notifica di monitoraggio
            if (mBeaconEnabled) {
                // The monitor notification is only redrawn while the master switch and at least
                // one role are enabled.
                if (mEventBeaconEnabled || mAlarmMonitorBeaconEnabled || mDistanceBeaconEnabled || mLocationBeaconEnabled)
                    updateMonitorNotification();
            }
        }
    }

    @Override
    public void onScheduledEvent(String name) {
        if (name.equals(SCHEDULER_SEND_LOCATION_DISTANCE_NAME)) {
            if (mDistanceBeaconEnabled || mLocationBeaconEnabled)
                new SyncBeaconClient(this).sendBeaconDistanceAndLocationData(mServerBaseUrl);
        }
        else if (name.equals(SCHEDULER_UPDATE_LOCATION_NAME)) {
            if (mAlarmMonitorBeaconEnabled)
                updateLocation();
        }
    }

    private void startForegroundService() {
        // Promotes the service with the monitor notification; readConfigParams must have run first
        // so the text matches the enabled roles.
        startForeground(MONITOR_NOTIFICATION_ID, createMonitorNotification().getNotification());
    }

    private void stopForegroundService() {
        // Scanning stops before the notification is removed and the service asks to stop itself.
        stopBeaconRanging();

        stopForeground(true);
        stopSelf();
    }

    /**
     * Set only when the subscribe call returns without an exception, so init retries after a
     * failure; unsubscribe always resets it.
     */
    private boolean mIsTopicSubscribed = false;
    private void subscribeTo30SecTopic() {
        try {
            FrBaseTopics.getInstance().subscribeToTopic(FrBaseTopics.TopicCategory.INTERNAL, "mdcBeaconLocationAlarm-30");
            mIsTopicSubscribed = true;
            Logger.d(TAG, "BeaconService.subscribeTo30SecTopic done");

        } catch (Exception e) {
            Logger.e(TAG, "subscribeTo30SecTopic error", e);
        }
    }

    private void unsubscribeFrom30SecTopic() {
        try {
            FrBaseTopics.getInstance().unsubscribeFromTopic(FrBaseTopics.TopicCategory.INTERNAL, "mdcBeaconLocationAlarm-30");
            Logger.d(TAG, "BeaconService.unsubscribeFrom30SecTopic done");
        } catch (Exception e) {
            Logger.e(TAG, "unsubscribeFrom30SecTopic error", e);
        }
        mIsTopicSubscribed = false;
    }

    @SuppressLint("MissingPermission")
    private void updateLocation() {
        if ((App.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                App.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            Task<Location> locationTask = mFusedLocationClient.getLastLocation();
            locationTask.addOnSuccessListener(location -> {
                if (location != null) {
                    // Stamped for any non-null fix, before deciding whether it replaces the stored
                    // one.
                    mLastLocationUpdated = System.currentTimeMillis();
                    synchronized (_lockLocation) {
                        Log.d(TAG, "BeaconService.updateAlarmLocationUpdate onSuccessLocation " + location);
                        // A GPS fix replaces the stored one when it is at least as new, but other
                        // providers need a strictly newer time; with equal times of 1000, GPS
                        // replaces a network fix, while a network fix does not replace a GPS fix.
                        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                            if (mLastLocation == null || mLastLocation.getTime() <= location.getTime()) {
                                mLastLocation = location;
                                Log.d(TAG, "BeaconService.updateAlarmLocationUpdate updated GPS location");
                            }
                        } else {
                            if (mLastLocation == null || mLastLocation.getTime() < location.getTime()) {
                                mLastLocation = location;
                                Log.d(TAG, "BeaconService.updateAlarmLocationUpdate updated NETWORK location");
                            }
                        }
                    }
                }
            }).addOnFailureListener(e -> {
                // Failures are only logged; mLastLocation and mLastLocationUpdated keep their
                // previous values.
                Log.d(TAG, "BeaconService.updateAlarmLocationUpdate onFailureLocation ");

            });
        }
    }


    /**
     * Called by startBeaconRanging and after a config change. It starts the compute thread only
     * when event beacons are on and no running thread exists, and keeps the topic subscription in
     * step with the alarm, distance and location flags.
     */
    private void init() {

        //Start compute beacons if need
        if (mEventBeaconEnabled) {
            if (mComputeBeaconsThread == null || !mComputeBeaconsThread.isRunning()) {
                //Elabora i beacon ogni 1000ms
                mComputeBeaconsThread = new ComputeBeaconsThread();
                mComputeBeaconsThread.start();
            }
        }

        //Sottoscrive all'evento di notifica dei 30 secondi (usato per aggiornare la posizione dell'alarm button)
        if (mAlarmMonitorBeaconEnabled || mDistanceBeaconEnabled || mLocationBeaconEnabled) {
            // The flag prevents subscribing again while a subscription is already active, since
            // init runs on every ranging restart.
            if (!mIsTopicSubscribed) {
                subscribeTo30SecTopic();
            }
        }
        else {
            unsubscribeFrom30SecTopic();
        }
    }

    /**
     * Replaces any running scanner with a new one. A restart from the topic handler therefore
     * starts scanning again from scratch.
     */
    private void startBeaconRanging() {
        Logger.d(TAG, "BeaconService.startBeaconRanging");
        init();

        try {
            //Stop current scanning
            if (mBeaconScanner != null) {
                mBeaconScanner.stop();
            }

            mBeaconScanner = new BeaconScanner(this);
            // Registers the battery field with the default parser so that sightings carry it as
            // extra data for the store methods.
            mBeaconScanner.getDefaultParser().addExtraDataField(new ExtraDataField(BEACON_BATTERY_FIELD_NAME, 8, 1));
            mBeaconScanner.start(2);
            // Roles are checked in a fixed order, and each check only runs when no earlier role
            // matched, so a beacon is handled by at most one role.
            mBeaconScanner.setBeaconScannerListener(scannedBeacon -> {

                Logger.d(TAG, "BeaconService.onBeacon: " + beaconToString(scannedBeacon));
                mLastScanEvent = System.currentTimeMillis();

                boolean match = false;
                if (mAlarmMonitorBeaconEnabled)
                    //Verifica se si tratta di un beacon di allarme
                    match = filterAndDiscoverAlarmBeacon(scannedBeacon);

                if (mDistanceBeaconEnabled && !match)
                    //Verifica se si tratta di un beacon di distanza
                    match = filterAndDiscoverDistanceBeacons(scannedBeacon);

                if (mLocationBeaconEnabled && !match)
                    //Verifica se si tratta di un beacon di posizione
                    match = filterAndDiscoverLocationBeacons(scannedBeacon);

                if (mEventBeaconEnabled && !match)
                    //Verifica se si tratta di un beacon di evento
                    filterAndDiscoverEventBeacon(scannedBeacon);
            });

            Logger.d(TAG, "BeaconService.startBeaconRanging: Ranging started");
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Closes the compute thread and stops the scanner. Any exception from stop, including one from
     * a scanner that was never created, is ignored.
     */
    private void stopBeaconRanging() {
        Logger.d(TAG, "BeaconService.stopBeaconRanging");

        //Close compute beacons thread if needed
        if (mComputeBeaconsThread != null && mComputeBeaconsThread.isRunning()) {
            mComputeBeaconsThread.close();
        }

        //Stop current scanning
        try {
            mBeaconScanner.stop();
        } catch (Exception e) {}
    }

    /**
     * Copies login and beacon settings into fields. The whole method is in one try, so an
     * exception partway leaves earlier fields updated and later fields with their previous values.
     */
    private void readConfigParams() {
        Logger.d(TAG, "BeaconService.readConfigParams");
        try {
            AppLogin appLogin = AppLogin.getInstance();
            AppLogin.ConnectionParams connectionParams = appLogin.getConnectionParams();
            AppLogin.UserParams userParams = appLogin.getUserParams();

            mServerBaseUrl = connectionParams.getServerBaseUrl();
            mServerArea = connectionParams.getServerArea();
            mServerUser = userParams.getServerUser();

            BeaconParams beaconParams = BeaconParams.getInstance();
            mBeaconEnabled = beaconParams.isBeaconEnabled();

            mEventBeaconEnabled = beaconParams.isEventBeaconEnabled();
            mEventBeaconRegionUuid = beaconParams.getEventBeaconRegionUuid();
            mEventBeaconRegionMajor = beaconParams.getEventBeaconRegionMajor();
            mEventBeaconRegionMinor = beaconParams.getEventBeaconRegionMinor();

            //Allarmi
            mAlarmMonitorBeaconEnabled = beaconParams.isAlarmBeaconEnabled();
            mAlarmTimeoutSec = beaconParams.getAlarmBeaconCancelAlarmtimeoutSec();
            mAlarmIntervalSec = beaconParams.getAlarmBeaconAlarmIntervalSec();

            // Each list is cleared before refilling, so removing a value from the config also
            // removes it from matching.
            mAlarmBeaconUuid.clear();
            for (StringTokenizerUtils tok = new StringTokenizerUtils(beaconParams.getAlarmBeaconUuid(), ";"); tok.hasMoreElements(); )
                mAlarmBeaconUuid.add((tok.nextString()));
            mAlarmBeaconMajor.clear();
            for (StringTokenizerUtils tok = new StringTokenizerUtils(beaconParams.getAlarmBeaconMajor(), ";"); tok.hasMoreElements(); )
                mAlarmBeaconMajor.add((NumberUtils.convertStringToInteger(tok.nextString())));
            mAlarmBeaconMinor.clear();
            for (StringTokenizerUtils tok = new StringTokenizerUtils(beaconParams.getAlarmBeaconMinor(), ";"); tok.hasMoreElements(); )
                mAlarmBeaconMinor.add((NumberUtils.convertStringToInteger(tok.nextString())));

            //Distanze
            mDistanceBeaconDevicesSpecs = beaconParams.getDistanceBeaconDevicesSpecs();
            mDistanceBeaconEnabled = beaconParams.isDistanceBeaconEnabled();
            mDistanceBeaconUuid = beaconParams.getDistanceBeaconUuid();
            mDistanceBeaconMajor = beaconParams.getDistanceBeaconMajor();
            mDistanceBeaconMinor = beaconParams.getDistanceBeaconMinor();
            mDistanceBeaconRangeMeters = beaconParams.getDistanceBeaconRangeMetersAlarm();
            mDistanceBeaconDevice1MeterRssi = beaconParams.getDistanceBeaconDevice1MeterRssi();
            mDistanceBeaconLocalSensibility = beaconParams.getDistanceBeaconLocalSensibility();

            //Posizione
            mLocationBeaconEnabled = beaconParams.isLocationBeaconEnabled();
            mLocationBeaconUuid = beaconParams.getLocationBeaconUuid();
            mLocationBeaconMajor = beaconParams.getLocationBeaconMajor();
            mLocationBeaconRangeMeters = beaconParams.getLocationBeaconRangeMeters();
            mLocationBeaconDevice1MeterRssi = beaconParams.getLocationBeaconDevice1MeterRssi();

            // Dumps every loaded value to the log in one multi-line entry.
            Logger.d(TAG,"\nBeaconService.readConfigParams: params" +
                    "\n\t\tServerUrl:                       " + mServerBaseUrl +
                    "\n\t\tServerArea:                      " + mServerArea +
                    "\n\t\tServerUser:                      " + mServerUser +

                    "\n\t\tEventBeaconEnabled:              " + mEventBeaconEnabled +
                    "\n\t\tEventBeaconRegionUuid:           " + mEventBeaconRegionUuid +
                    "\n\t\tEventBeaconRegionMajor:          " + mEventBeaconRegionMajor +
                    "\n\t\tEventBeaconRegionMinor:          " + mEventBeaconRegionMinor +

                    "\n\t\tBeaconDevicesSpecs:              " + mDistanceBeaconDevicesSpecs +
                    "\n\t\tAlarmMonitorBeaconEnabled:       " + mAlarmMonitorBeaconEnabled +
                    "\n\t\tAlarmTimeoutSec:                 " + mAlarmTimeoutSec +
                    "\n\t\tAlarmIntervalSec:                " + mAlarmIntervalSec +
                    "\n\t\tAlarmBeaconUuid:                 " + mAlarmBeaconUuid +
                    "\n\t\tAlarmBeaconMajor:                " + mAlarmBeaconMajor +
                    "\n\t\tAlarmBeaconMinor:                " + mAlarmBeaconMinor +

                    "\n\t\tDistanceBeaconEnabled:           " + mDistanceBeaconEnabled +
                    "\n\t\tDistanceBeaconUuid:              " + mDistanceBeaconUuid +
                    "\n\t\tDistanceBeaconMajor:             " + mDistanceBeaconMajor +
                    "\n\t\tDistanceBeaconMinor:             " + mDistanceBeaconMinor +
                    "\n\t\tDistanceRangeMeters:             " + mDistanceBeaconRangeMeters +
                    "\n\t\tDistanceDevice1MeterRssi:        " + mDistanceBeaconDevice1MeterRssi +
                    "\n\t\tDistanceBeaconLocalSensibility:  " + mDistanceBeaconLocalSensibility +

                    "\n\t\tLocationBeaconEnabled:           " + mLocationBeaconEnabled +
                    "\n\t\tLocationBeaconUuid:              " + mLocationBeaconUuid +
                    "\n\t\tLocationBeaconMajor:             " + mLocationBeaconMajor +
                    "\n\t\tLocationBeaconRangeMeters:       " + mLocationBeaconRangeMeters +
                    "\n\t\tLocationBeaconDevice1MeterRssi:  " + mLocationBeaconDevice1MeterRssi);

            Logger.d(TAG, "BeaconService.readConfigParams param readed");

        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Uses the alarm-monitor notification type when any of alarm, distance or location is enabled.
     * The big text lists each enabled role on its own line, so alarm plus location gives "- <alarm
     * title><br/>- <location title>".
     */
    private MdcNotificationManager.MdcNotification createMonitorNotification() {
        MdcNotificationManager.NotificationType notificationType = MdcNotificationManager.NotificationType.BEACON_MONITOR;
        String contentTitle = getResources().getString(R.string.notificationChannelBeaconServiceTitle);
        String bigText = "";

        if (mAlarmMonitorBeaconEnabled || mDistanceBeaconEnabled || mLocationBeaconEnabled) {
            notificationType = MdcNotificationManager.NotificationType.BEACON_ALARM_MONITOR;
            if (mAlarmMonitorBeaconEnabled) {
                bigText = "- " + getResources().getString(R.string.notificationChannelAlarmButtonTitle);
            }
            if (mDistanceBeaconEnabled) {
                // Starts the text with "- " when it is still empty; otherwise it adds a <br/>
                // separator before the next item.
                bigText = bigText.isEmpty() ? "- " : bigText + "<br/>- ";
                bigText += getResources().getString(R.string.notificationDistanceServiceTitle);
            }
            if (mLocationBeaconEnabled) {
                bigText = bigText.isEmpty() ? "- " : bigText + "<br/>- ";
                bigText += getResources().getString(R.string.notificationLocationServiceTitle);
            }
        }
        MdcNotificationManager.MdcNotificationBuilder mdcNotificationBuilder = MdcNotificationManager.MdcNotificationBuilder.create(this, MONITOR_NOTIFICATION_ID, notificationType);
        mdcNotificationBuilder.setSmallIcon(R.drawable.notification_alarm_beacon)
                .setContentTitle(contentTitle)
                .setWhen(System.currentTimeMillis())
                .setBigText(bigText)
                .setOngoing(true);

        return mdcNotificationBuilder.build();
    }

    private void updateMonitorNotification() {
        // Shows the rebuilt notification under the same monitor id, which updates the existing
        // notification.
        MdcNotificationManager.getInstance().showNotification(createMonitorNotification());
    }

    /**
     * Shows an ongoing countdown notification with a Cancel action and starts a thread that fills
     * the progress bar one step per second. With a timeout of 10, the bar reaches 10 after about
     * 10 seconds, and after one more second the notification shows the sent state and the alarm is
     * sent.
     */
    private void showAlarmNotification(final String alarmBeacon) {
        //Cancel button
        Intent intent0 = new Intent(this, BeaconService.class);
        intent0.setAction(INTENT_ACTION_CANCEL_ALARM);
        // FLAG_CANCEL_CURRENT replaces any earlier cancel intent, so the button always reaches
        // this service with INTENT_ACTION_CANCEL_ALARM. Android 12 and newer require an explicit
        // mutability flag.
        PendingIntent pendingIntent0 = PendingIntent.getService(this, 0, intent0, PendingIntent.FLAG_CANCEL_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        final MdcNotificationManager mnm = MdcNotificationManager.getInstance();
        final MdcNotificationManager.MdcNotificationBuilder mnb = MdcNotificationManager.MdcNotificationBuilder.create(this, ALARM_NOTIFICATION_ID, MdcNotificationManager.NotificationType.ALARM_BUTTON, true);
        mnb.setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(getResources().getString(R.string.notificationChannelAlarmAbortMessage))
                .setOngoing(true);
        // The countdown starts empty; its maximum is mAlarmTimeoutSec.
        mnb.setProgress(mAlarmTimeoutSec, 0 ,false);
        mnb.addAction(R.drawable.notification_icon_mdc, getResources().getString(com.belsaro.mupdf.R.string.cancel), pendingIntent0);

        //Send alarm if cancel action complete
        mAlarmNotificationThread = new Thread() {
            private int currentTimeout = 0;
            @Override
            public void run() {
                //Start timeout decrement
                boolean terminate = false;
                while (!terminate) {
                    try {
                        //Wait for one sec
                        Thread.sleep(TimeUnit.SECONDS.toMillis(1 /*sec*/));
                    } catch (InterruptedException e) {
                        //cancelled
                        mnm.cancelNotification(BeaconService.this, ALARM_NOTIFICATION_ID);
                        terminate = true;
                    }
                    if (!terminate) {
                        currentTimeout++;
                        mnb.setProgress(mAlarmTimeoutSec, currentTimeout, false);
                        mnm.showNotification(mnb.build());
                        // On completion the title changes and the progress bar and actions are
                        // removed, so the sent notification can no longer be cancelled.
                        if (currentTimeout >= mAlarmTimeoutSec) {
                            //Send alarm;
                            mnb.setContentTitle(getResources().getString(R.string.notificationChannelAlarmSent))
                                    .setProgress(0, 0, false)
                                    .setOngoing(false)
                                    .clearActions();
                            // An interrupt during this final pause is swallowed, so cancelling at
                            // this point no longer stops the alarm.
                            try {Thread.sleep(TimeUnit.SECONDS.toMillis(1));}catch (InterruptedException ee) {}
                            mnm.showNotification(mnb.build());

                            terminate = true;
                            // sendAlarm runs on this countdown thread, not on the main thread.
                            sendAlarm(alarmBeacon);
                        }
                    }
                }
            }
        };
        mAlarmNotificationThread.start();
        mnm.showNotification(mnb.build());
    }

    /**
     * Removes the notification and interrupts the countdown thread, whose interrupt handler
     * cancels the notification again and exits without sending.
     */
    private void cancelAlarmNotification() {
        try {
            MdcNotificationManager.getInstance().cancelNotification(this, ALARM_NOTIFICATION_ID);
            if (mAlarmNotificationThread != null)
                mAlarmNotificationThread.interrupt();
        } catch (Exception e) {}

    }

    /**
     * Sets the flag first and then schedules its reset, which keeps further alarm sightings out
     * for mAlarmIntervalSec seconds.
     */
    private void setAlarmBeaconDiscovered() {
        mAlarmDiscoveredBeacon.set(true);
        resetAlarmBeaconDiscoveredDelayed();
    }
    private boolean isAlarmBeaconDiscovered() {
        return mAlarmDiscoveredBeacon.get();
    }
    /**
     * The interrupted previous thread wakes early and clears the flag right away; the new thread
     * clears it after mAlarmIntervalSec seconds.
     */
    private void resetAlarmBeaconDiscoveredDelayed() {
        try {
            if (mAlarmDiscoveredResetThread != null)
                mAlarmDiscoveredResetThread.interrupt();
        } catch (Exception e) {}

        mAlarmDiscoveredResetThread = new Thread() {
            @Override
            public void run() {
                try {Thread.sleep(TimeUnit.SECONDS.toMillis(mAlarmIntervalSec));} catch (Exception e) {}
                mAlarmDiscoveredBeacon.set(false);
            }
        };
        mAlarmDiscoveredResetThread.start();
    }

    /**
     * Beeps at most once per 300 ms; for example, sightings at 0, 200 and 350 ms beep at 0 and
     * 350.
     */
    private void doDistanceAlarm() {
        long now = System.currentTimeMillis();
        if (now - mLastDistanceAlarm >= DISTANCE_ALARM_MIN_INTERVAL) {
            mLastDistanceAlarm = now;
            mBeepUtil.beep(BeepUtil.BeepType.ALERT, 150, false);
        }
    }

    /**
     * Returns true for any configured alarm beacon, even while the interval suppresses a new
     * alarm, so a suppressed alarm beacon is never checked against the other roles.
     */
    private boolean filterAndDiscoverAlarmBeacon(final Beacon scannedBeacon) {
        String beaconAlarmText = "";
        boolean match = false;
        if (mAlarmBeaconUuid.contains(scannedBeacon.getId1().toString()) &&
                mAlarmBeaconMajor.contains(scannedBeacon.getId2().toInt()) &&
                mAlarmBeaconMinor.contains(scannedBeacon.getId3().toInt())) {
            match = true;
            beaconAlarmText = beaconToString(scannedBeacon);
        }

        //Emetto l'allarme se ho un beacon e se non ho già emesso l'allarme negli ultimi mAlarmIntervalSec secondi
        //Verifico se posso emettere l'allarme
        if (match && !isAlarmBeaconDiscovered()) {
            //Registro il beacon trovato
            setAlarmBeaconDiscovered(); //alarm delayed resetted
            //Emetto la notifica
            showAlarmNotification(beaconAlarmText);
        }

        return match;
    }

    /**
     * Reports a match for any beacon with the right UUID and major and a different minor, even
     * when a weak RSSI or an out-of-range distance means nothing is stored.
     */
    private boolean filterAndDiscoverDistanceBeacons(final Beacon beacon) {
        Logger.d(TAG, "filterAndDiscoverDistanceBeacons: " + beacon);

        boolean match = false;
        if (beacon.getId1().toString().equals(mDistanceBeaconUuid) &&
            beacon.getId2().toString().equals(mDistanceBeaconMajor) &&
            !beacon.getId3().toString().equals(mDistanceBeaconMinor)) {
            match = true;

            //Salvo i beacon solo se hanno rssi oltre il limite
            if (beacon.getRssi() > DISTANCE_MIN_RSSI) {
                if (mDistanceBeaconCalcDistance == null) {
                    mDistanceBeaconCalcDistance = new DistanceHistogramCalculator(mDistanceBeaconDevicesSpecs);
                    mDistanceBeaconDefault1MeterRssi = mDistanceBeaconCalcDistance.getDevice1MeterRssi();
                }
                // The configured override is applied on every reading, so a changed config value
                // takes effect on the next sighting.
                if (mDistanceBeaconDevice1MeterRssi != 0)
                    mDistanceBeaconCalcDistance.setDevice1MeterRssi(mDistanceBeaconDevice1MeterRssi);

                // The sensibility scales the absolute value of the override, or of the default
                // when no override is set, and replaces the value set just above.
                if (mDistanceBeaconLocalSensibility != 0) {
                    double mDevice1MeterRssi = Math.abs(mDistanceBeaconDevice1MeterRssi != 0 ? mDistanceBeaconDevice1MeterRssi : mDistanceBeaconDefault1MeterRssi);
                    mDevice1MeterRssi = mDevice1MeterRssi + (mDevice1MeterRssi * mDistanceBeaconLocalSensibility / 100);
                    mDistanceBeaconCalcDistance.setDevice1MeterRssi(mDevice1MeterRssi);
                }
                //Calcola la distanza
                double distance = mDistanceBeaconCalcDistance.calculate(beacon);
                //Salva il dato
                if (distance > 0 && distance <= mDistanceBeaconRangeMeters) {
                    //Bip
                    doDistanceAlarm();
                    //Storage
                    storeDistanceBeacon(beacon, distance);
                }
            }
        }
        return match;
    }

    /**
     * Any beacon with the configured UUID and major is stored on every sighting, whatever its RSSI
     * or distance.
     */
    private boolean filterAndDiscoverLocationBeacons(final Beacon beacon) {
        boolean match = false;

        if (beacon.getId1().toString().equals(mLocationBeaconUuid) && beacon.getId2().toString().equals(mLocationBeaconMajor)) {
            match = true;

            if (mLocationBeaconCalcDistance == null) mLocationBeaconCalcDistance = new DistanceHistogramCalculator(mLocationBeaconDevicesSpecs);
            // A zero override leaves the calculator's value from its device specs unchanged.
            if (mLocationBeaconDevice1MeterRssi != 0) mLocationBeaconCalcDistance.setDevice1MeterRssi(mLocationBeaconDevice1MeterRssi);

            //Calcola la distanza
            double distance = mLocationBeaconCalcDistance.calculate(beacon);
            //Salva sempre il dato
            storeLocationBeacon(beacon, distance);
        }
        return match;
    }

    /**
     * Called only when no other role claimed the beacon; a sighting that passes all three filters
     * refreshes its entry in the map.
     */
    private void filterAndDiscoverEventBeacon(Beacon scannedBeacon) {
        //Un filtro vuoto accetta qualsiasi valore
        boolean uuidMatch = mEventBeaconRegionUuid.isEmpty() || mEventBeaconRegionUuid.equals(scannedBeacon.getId1().toString());
        boolean majorMatch = mEventBeaconRegionMajor.isEmpty() || mEventBeaconRegionMajor.equals(scannedBeacon.getId2().toString());
        boolean minorMatch = mEventBeaconRegionMinor.isEmpty() || mEventBeaconRegionMinor.equals(scannedBeacon.getId3().toString());

        if (uuidMatch && majorMatch && minorMatch) {
            //Inserisce il nuovo beacon
            synchronized (_lockBeaconTimeList) {
                long millis = System.currentTimeMillis();
                String beanKey = scannedBeacon.getId1() + "-" + scannedBeacon.getId2() + "-" + scannedBeacon.getId3();
                // A put under an existing key replaces the old entry, so the map holds each beacon
                // once, stamped with its latest sighting time.
                mHsBeaconTimeList.put(beanKey, new BeaconTime(scannedBeacon, millis));
                mHsBeaconTimeList.put(beanKey, new BeaconTime(scannedBeacon, millis));
            }
        }
    }

    /**
     * Queues a DISTANCE record with the beacon's ids, RSSI, computed distance and timestamp.
     * Battery JSON is added only when the extra field reads above zero; otherwise an empty string
     * is stored.
     */
    private void storeDistanceBeacon(Beacon scannedBeacon, double distance) {
        //Batteria
        String extraJSonBatteryData = "";
        if (scannedBeacon.isExtraDataFields()) {
            int batteryLevel = scannedBeacon.getExtraDataFieldInt(BEACON_BATTERY_FIELD_NAME);
            if (batteryLevel > 0) {
                //Battery level
                BeaconExtraData beaconExtraData = new BeaconExtraData(batteryLevel);

                //Convert to json
                Gson gson = new Gson();
                extraJSonBatteryData = gson.toJson(beaconExtraData);
            }
        }

        LocationAndDistanceBeaconStore.getInstance().add(new LocationAndDistanceBeaconSendData(
                scannedBeacon.getId1().toString(), scannedBeacon.getId2().toString(), scannedBeacon.getId3().toString(),
                scannedBeacon.getRssi(), distance, scannedBeacon.getTimeStamp(), extraJSonBatteryData,"DISTANCE"));

    }

    /**
     * Same as storeDistanceBeacon, but the record is tagged LOCATION.
     */
    private void storeLocationBeacon(Beacon scannedBeacon, double distance) {
        //Batteria
        String extraJSonBatteryData = "";
        if (scannedBeacon.isExtraDataFields()) {
            int batteryLevel = scannedBeacon.getExtraDataFieldInt(BEACON_BATTERY_FIELD_NAME);
            if (batteryLevel > 0) {
                //Battery level
                BeaconExtraData beaconExtraData = new BeaconExtraData(batteryLevel);

                //Convert to json
                Gson gson = new Gson();
                extraJSonBatteryData = gson.toJson(beaconExtraData);
            }
        }

        LocationAndDistanceBeaconStore.getInstance().add(new LocationAndDistanceBeaconSendData(
                scannedBeacon.getId1().toString(), scannedBeacon.getId2().toString(), scannedBeacon.getId3().toString(), scannedBeacon.getRssi(), distance, scannedBeacon.getTimeStamp(), extraJSonBatteryData,"LOCATION"));
    }

    /**
     * Builds the alarm payload from mLastLocation and sends it. The send runs while _lockLocation
     * is held, so location success callbacks wait on the lock until it returns.
     */
    private void sendAlarm(final String beaconAlarmText) {
        Logger.d(TAG, "BeaconService.sendAlarm");

        try {
            synchronized (_lockLocation) {
                Location location = mLastLocation;

                //Send to server
                AlarmBeaconLocationSendData alarmBeaconLocationSendData = new AlarmBeaconLocationSendData();
                alarmBeaconLocationSendData.setMillis(System.currentTimeMillis());
                alarmBeaconLocationSendData.setTimeZone(DateTimeUtil.getTimeZoneJSon());

                // With no stored location only the time and time zone are sent, and the alarm
                // beacon text is left out as well.
                if (location != null) {
                    alarmBeaconLocationSendData.setHorizontalAccuracy(location.getAccuracy());
                    // Before Android 8.0 there is no vertical accuracy on Location, so the
                    // horizontal accuracy is sent in its place.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        alarmBeaconLocationSendData.setVerticalAccuracy(location.getAccuracy());
                    }
                    else {
                        alarmBeaconLocationSendData.setVerticalAccuracy(location.getVerticalAccuracyMeters());
                    }
                    alarmBeaconLocationSendData.setLatitude(location.getLatitude());
                    alarmBeaconLocationSendData.setLongitude(location.getLongitude());
                    alarmBeaconLocationSendData.setAltitude(location.getAltitude());
                    alarmBeaconLocationSendData.setSpeed(location.getSpeed());
                    alarmBeaconLocationSendData.addExtra("provider", location.getProvider());
                    alarmBeaconLocationSendData.addExtra("fixtime", DateTimeUtil.convertTimeToString(new Date(location.getTime()), 20));
                    alarmBeaconLocationSendData.addExtra("fixdate", DateTimeUtil.convertDateToString(new Date(location.getTime()), 2));
                    alarmBeaconLocationSendData.addExtra("alarmbeacon", beaconAlarmText);
                }
                // Send to server
                new SyncBeaconClient(this).sendLocationData(mServerBaseUrl, mServerArea, mServerUser, alarmBeaconLocationSendData);

                Logger.d(TAG, "BeaconService.sendAlarm alarm sended");

            }
        } catch (SecurityException e) {
            Logger.e(e);
        }
    }

    /**
     * Formats the three ids as "id1 - id2 - id3" for logs and the alarm text; a null beacon gives
     * an empty string.
     */
    private String beaconToString(Beacon beacon) {
        if (beacon != null)
            return beacon.getId1() + " - " + beacon.getId2() + " - " + beacon.getId3();
        return "";
    }

    /**
     * Pairs the latest sighting of an event beacon with the wall-clock time it was stored, which
     * the compute thread uses to decide its age.
     */
    private class BeaconTime implements Serializable {
        private Beacon beacon;
        private long millis;

        BeaconTime(Beacon beacon, long millis) {
            this.beacon = beacon;
            this.millis  = millis;
        }

        public Beacon getBeacon() {
            return beacon;
        }

        public long getMillis() {
            return millis;
        }

        public void setMillis(long millis) {
            this.millis = millis;
        }

        @Override
        public String toString() {
            return "BeaconTime{" +
                    "beacon=" + beacon +
                    ", millis=" + millis +
                    '}';
        }
    }

    /**
     * Once per second, removes event beacons older than MAX_BEACON_AGE_MILLIS from the shared map
     * and rebuilds the current list from the rest. It publishes a snapshot only when the beacon
     * count changes, a beacon appears, or a distance moves by more than
     * MIN_BEACON_DISTANCE_TO_CHANGE_METERS.
     */
    private class ComputeBeaconsThread extends Thread {
        private static final int INTERVAL_MILLIS = 1000;
        /**
         * Guards the three lists below, which are read and cleared from other threads through
         * getCurrentBeaconsList and clearCurrentBeaconsList.
         */
        private final Object _lockBeaconsList = new Object();
        /**
         * Set true at the start of run, not in start, and cleared by close; the loop exits after
         * its next wake-up once it is false.
         */
        private boolean mIsRunning = false;
        private OnCloseListener mOnCloseListener = null;
        /**
         * The previous list holds clones of the last published beacons for comparison. The copy
         * list is the snapshot handed to clients and the EventBus.
         */
        private ArrayList<MdcBeacon> mPreviousBeaconList = new ArrayList<>();
        private ArrayList<MdcBeacon> mCurrentBeaconList = new ArrayList<>();
        private ArrayList<MdcBeacon> mCurrentBeaconListCopy = new ArrayList<>();

        ComputeBeaconsThread() {

        }

        /**
         * Linear search by all three ids; null means the beacon was absent from the last published
         * round.
         */
        private MdcBeacon getPreviousBeacon(MdcBeacon currentBeacon) {
            for (MdcBeacon beacon : mPreviousBeaconList)
                if (beacon.getId1().equals(currentBeacon.getId1()) &&
                    beacon.getId2().equals(currentBeacon.getId2()) &&
                    beacon.getId3().equals(currentBeacon.getId3())) {
                    return beacon;
                }

            return null;
        }

        private void sendBeaconDiscoveredBroadcast(ArrayList<MdcBeacon> beaconList) {
            EventBus.getDefault().post(new BeaconDiscoveredEvent(beaconList));
        }

        public void close() {
            close(null);
        }

        /**
         * Clears the running flag before interrupting, so the sleep wakes early and the flag check
         * right after it ends the loop.
         */
        public void close(OnCloseListener onCloseListener) {
            Logger.d("BeaconService.ComputeBeaconsThread.close");
            mOnCloseListener = onCloseListener;
            mIsRunning = false;
            interrupt();
        }

        boolean isRunning() {
            return mIsRunning;
        }

        /**
         * Returns the snapshot reference itself, which run replaces with a new list on each
         * change.
         */
        Collection<MdcBeacon> getCurrentBeaconsList() {
            synchronized (_lockBeaconsList) {
                Logger.d("BeaconService.ComputeBeaconsThread.getCurrentBeaconsList: " + mCurrentBeaconListCopy);
                return mCurrentBeaconListCopy;
            }
        }

        /**
         * All three lists are cleared together, so the next round sees a size change and publishes
         * again once any beacon is present.
         */
        void clearCurrentBeaconsList() {
            synchronized (_lockBeaconsList) {
                Logger.d("BeaconService.ComputeBeaconsThread.clearCurrentBeaconsList");
                mCurrentBeaconList.clear();
                mPreviousBeaconList.clear();
                mCurrentBeaconListCopy.clear();
            }
        }

        @Override
        public void run() {
            mIsRunning = true;
            // Sleeps first, so the first list is built about one second after the thread starts.
            while (mIsRunning) {
                try {
                    Thread.sleep(INTERVAL_MILLIS);
                } catch (Exception e) {}

                if (!mIsRunning)
                    break;

                boolean beaconListChanged = false;
                long currentMillis = System.currentTimeMillis();
                synchronized (_lockBeaconTimeList) {
                    //Rimuove i beacon troppo datati dalla lista delle coppie beaconTime
                    ArrayList<String> beaconToDeleteKeyList = new ArrayList<>();
                    for (String beanKey  : mHsBeaconTimeList.keySet()) {
                        BeaconTime beaconTime = mHsBeaconTimeList.get(beanKey);
                        //Salta il beacon letto in questo frangente
                        if (beaconTime.getMillis() == currentMillis)
                            continue;

                        //Se il beacon è stato registrato più di 30 secondi prima, allora va eliminato
                        if (currentMillis - beaconTime.getMillis() > MAX_BEACON_AGE_MILLIS)
                            beaconToDeleteKeyList.add(beanKey);

                    }
                    //Delete beacon che non sono stati rinfrescati dalla coda precedente
                    for (String stringBean : beaconToDeleteKeyList) {
                        mHsBeaconTimeList.remove(stringBean);
                    }

                    //Crea lista Beacon
                    mCurrentBeaconList.clear();
                    for (BeaconTime beaconTime : mHsBeaconTimeList.values()) {
                        Beacon beacon = beaconTime.getBeacon();

                        // The MdcBeacon carries the scanner's own distance value, not a value from
                        // the histogram calculators used for distance and location beacons.
                        MdcBeacon mdcBeacon = new MdcBeacon(beacon.getBeaconTypeCode(), beacon.getId1().toString(), beacon.getId2().toString(), beacon.getId3().toString(),
                                            beacon.getServiceUuid(), beacon.getDistance(), beacon.getManufacturer(), beacon.getRssi(), beacon.getTxPower());
                        mCurrentBeaconList.add(mdcBeacon);
                    }
                }

                //Verifica se la posizione è cambiata di x metri
                synchronized (_lockBeaconsList) {
                    // A size difference alone means a change; with equal sizes, each current
                    // beacon must exist in the previous list within 0.5 m. For example, 2.0 to 2.4
                    // m is no change and 2.0 to 2.6 m is a change.
                    boolean positionChanged = mCurrentBeaconList.size() != mPreviousBeaconList.size();

                    if (!positionChanged) {
                        for (MdcBeacon currentBeacon : mCurrentBeaconList) {
                            MdcBeacon previousBeacon = getPreviousBeacon(currentBeacon);
                            if (previousBeacon == null || Math.abs(currentBeacon.getDistance() - previousBeacon.getDistance()) > MIN_BEACON_DISTANCE_TO_CHANGE_METERS) {
                                positionChanged  = true;
                                break;
                            }
                        }
                    }
                    if (positionChanged) {
                        beaconListChanged = true;
                    }

                    //invia le posizioni solo se la lista è cambiata
                    if (beaconListChanged) {
                        // The previous list is rebuilt from clones so that the next comparison
                        // uses the distances that were published.
                        mPreviousBeaconList.clear();
                        for (MdcBeacon beacon : mCurrentBeaconList) {
                            mPreviousBeaconList.add(beacon.clone());
                        }
                        // A shallow copy is published because mCurrentBeaconList is cleared and
                        // refilled each round; readers and subscribers keep a list that this loop
                        // no longer changes.
                        mCurrentBeaconListCopy = (ArrayList<MdcBeacon>) mCurrentBeaconList.clone();
                        sendBeaconDiscoveredBroadcast(mCurrentBeaconListCopy);
                        Logger.d("BeaconService.ComputeBeaconsThread.run beaconListChanged");
                    }
                }
            }
            // Runs once after the loop ends, with the listener passed to close if there was one.
            if (mOnCloseListener != null)
                mOnCloseListener.onClosed();
        }
    }

    /**
     * Called on the compute thread after its loop has ended.
     */
    private interface OnCloseListener {
        void onClosed();
    }
}
