/*
 * Keeps location tracking running as a foreground service. onStartCommand starts fused-provider
 * updates and a scheduler. Each fix goes through onLocation, which filters by accuracy and
 * distance and then appends to LocationStore. The scheduler's SEND_LOCATION event runs
 * sendLocations, which posts a store snapshot and clears it at that snapshot's savepoint once the
 * server confirms. mLastSavedLocation is the only state shared between fixes and starts null, so
 * the first accurate fix is always kept.
 */
package com.belsaro.mdc.android.advancedfeatures.location;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.advancedfeatures.location.config.LocationParams;
import com.belsaro.mdc.android.advancedfeatures.location.model.LocationData;
import com.belsaro.mdc.android.advancedfeatures.location.store.LocationStore;
import com.belsaro.mdc.android.advancedfeatures.location.sync.SendLocationCallback;
import com.belsaro.mdc.android.advancedfeatures.location.sync.SyncLocationClient;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.notification.MdcNotificationManager;
import com.belsaro.mdc.android.os.MScheduler;
import com.belsaro.mdc.android.util.DateTimeUtil;

/**
 * Background location tracker, started and stopped by AppLocation (actions START and STOP). It
 * runs in the foreground, takes fixes from the fused provider every LocationParams interval,
 * keeps those accurate enough and far enough from the last kept one in LocationStore, and sends
 * the stored points to the server every sync interval (syncserver?gpstracker); sent points are
 * removed from the store.
 */
public class LocationService extends Service implements MScheduler.Callback {

    private static final String TAG = "LOCATION_SERVICE";

    public static final String INTENT_ACTION_START = "START";
    public static final String INTENT_ACTION_STOP = "STOP";

    /**
     * Used both by startForeground and by the notification builder, so the same ongoing
     * notification is replaced and later removed.
     */
    private static final int NOTIFICATION_ID = 18670;
    private static final String SCHEDULER_SEND_LOCATION_NAME = "SEND_LOCATION";

    private FusedLocationProviderClient mFusedLocationClient;
    private MScheduler mScheduler;
    private Location mLastSavedLocation;

    /**
     * Created once with the service so that removeLocationUpdates gets the same object that was
     * registered.
     */
    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // A batch can hold several fixes. Each is filtered in order, so a kept fix becomes the
            // reference for the next one in the same batch.
            if (locationResult != null) {
                for (Location location : locationResult.getLocations()) {
                    onLocation(location);
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the sticky service, so it counts as START. The
        // action is trimmed before being compared.
        String action = intent != null ? StringUtils.trim(intent.getAction()) : INTENT_ACTION_START;
        Logger.d(TAG, "LocationService.onStartCommand action: " + action);
        if (INTENT_ACTION_STOP.equals(action)) {
            // stopSelf leads to onDestroy, which removes the updates and stops the scheduler.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Runs on every START, so repeated starts update the same notification id instead of
        // adding another.
        startForeground(NOTIFICATION_ID, createNotification().getNotification());
        // Each START re-registers the updates and rebuilds the scheduler, so changed
        // LocationParams take effect without a STOP.
        startLocationUpdates();
        startScheduler();
        // A restarted service (null intent) starts tracking again
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
        if (mScheduler != null) {
            mScheduler.stop();
            mScheduler = null;
        }
        // Passing true also removes the ongoing notification.
        stopForeground(true);
        Logger.d(TAG, "LocationService.onDestroy");
        super.onDestroy();
    }

    @Override
    public void onScheduledEvent(String name) {
        // Any other event name is ignored; startScheduler registers only this one.
        if (SCHEDULER_SEND_LOCATION_NAME.equals(name)) {
            sendLocations();
        }
    }

    private MdcNotificationManager.MdcNotification createNotification() {
        return MdcNotificationManager.MdcNotificationBuilder.create(this, NOTIFICATION_ID, MdcNotificationManager.NotificationType.LOCATION_SERVICE)
                .setSmallIcon(R.drawable.notification_icon_mdc)
                .setContentTitle(getResources().getString(R.string.notificationLocationServiceTitle))
                .setContentText(getResources().getString(R.string.notificationLocationTrackerTitle))
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .build();
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        // Either fine or coarse permission is enough. With neither, no updates are requested, but
        // the scheduler still sends whatever the store holds.
        if (App.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                App.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.d(TAG, "LocationService: no location permission");
            return;
        }
        LocationParams params = LocationParams.getInstance();
        LocationRequest request = LocationRequest.create();
        request.setInterval(params.getIntervalMillis());
        // Setting the fastest interval equal to the interval stops fixes requested by other apps
        // from arriving more often than configured.
        request.setFastestInterval(params.getIntervalMillis());
        // Only MODE_GPS_ONLY gets high accuracy; every other mode uses balanced power.
        request.setPriority(params.getMode() == LocationParams.MODE_GPS_ONLY ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // On a repeated START the old request is removed before a new one is made with the current
        // parameters.
        if (mFusedLocationClient == null) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        } else {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
        // Results are delivered on the main looper, so onLocation runs on the main thread for
        // these updates.
        mFusedLocationClient.requestLocationUpdates(request, mLocationCallback, Looper.getMainLooper());
    }

    private void startScheduler() {
        // Stops any earlier scheduler so that repeated starts leave a single send timer.
        if (mScheduler != null) {
            mScheduler.stop();
        }
        mScheduler = new MScheduler(this);
        // The sync interval is read here, so a new value takes effect only on the next START.
        mScheduler.addInterval(SCHEDULER_SEND_LOCATION_NAME, LocationParams.getInstance().getSyncIntervalMillis(), MScheduler.EventThread.NEW);
        mScheduler.start();
    }

    /**
     * Keeps a fix when its accuracy is within the configured metres and it lies at least the
     * minimum distance from the last kept fix.
     */
    void onLocation(Location location) {
        if (location == null) return;
        LocationParams params = LocationParams.getInstance();
        // A fix with no accuracy estimate passes this check. Example: with a 50 m limit, accuracy
        // 65 m is dropped and 30 m goes on.
        if (location.hasAccuracy() && location.getAccuracy() > params.getAccurancyMeters()) {
            return;
        }
        // The first kept fix gets distance 0, and the distance is stored with the record.
        double distance = mLastSavedLocation != null ? mLastSavedLocation.distanceTo(location) : 0;
        // Example: with a 20 m minimum, a fix 12 m from the last kept one is dropped. The
        // reference stays put, so slow drift adds up until it reaches 20 m.
        if (mLastSavedLocation != null && distance < params.getMinDistanceToSaveRecordMeters()) {
            return;
        }
        // Only kept fixes become the reference; dropped fixes never move it.
        mLastSavedLocation = location;
        // Uses the fix's own time, not the moment it was received. The false flag and the two
        // nulls are the same for every record from this service.
        LocationStore.getInstance().addLocation(new LocationData(location.getTime(), DateTimeUtil.getTimeZoneJSon(),
                location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getSpeed(), false,
                location.getAccuracy(), distance, null, null, location.getProvider()));
    }

    private void sendLocations() {
        // The snapshot's savepoint is kept for the success handler, so clear gets this savepoint
        // rather than emptying the whole store.
        final LocationStore.GetData getData = LocationStore.getInstance().get();
        // Nothing is stored, so no request is made.
        if (getData.getData().isEmpty()) return;
        try {
            // Server and user are read from AppLogin on every send. An exception while starting
            // the request is logged, and the records stay stored.
            AppLogin appLogin = AppLogin.getInstance();
            new SyncLocationClient(this).sendLocationData(appLogin.getConnectionParams().getServerBaseUrl(),
                    appLogin.getConnectionParams().getServerArea(), appLogin.getUserParams().getServerUser(),
                    getData.getData(), new SendLocationCallback() {
                        @Override
                        public void onSuccess() {
                            LocationStore.getInstance().clear(getData.getSavepoint());
                        }

                        @Override
                        public void onFailure(String error) {
                            // The store is not cleared on failure, so these records remain for a
                            // later send.
                            Logger.d(TAG, "LocationService.sendLocations failed: " + error);
                        }
                    });
        } catch (Exception e) {
            Logger.e(e);
        }
    }
}
