package com.belsaro.mdc.android.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.belsaro.android.lib.gui.dialog.CustomDialogBuilder;
import com.belsaro.mdc.android.advancedfeatures.location.LocationService;
import com.belsaro.mdc.android.advancedfeatures.location.config.LocationParams;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.gui.dialog.MessageDialog;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelRequestPermissionCallback;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.LocationData;
import com.belsaro.mdc.android.os.MHandler;
import com.belsaro.mdc.android.os.MUiThread;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * LocationTracker class
 * Singleton object
 *
 */
public class AppLocation {

    public interface LastLocationCallBack {
        void onLocationAvailable(LocationData location);
        void onLocationNotAvailable(boolean timeOut);
    }

    public static final int CRITERIA_ACCURACY_FINE   = 1;
    public static final int CRITERIA_ACCURACY_COARSE = 2;

    public static final String GPS_PROVIDER       = LocationManager.GPS_PROVIDER;
    public static final String NETWORK_PROVIDER   = LocationManager.NETWORK_PROVIDER;
    public static final String NOT_SPECIFIED_PROVIDER = "";

    private static AppLocation instance;
    /**
     * Set only when starting the service does not throw, so a failed start can be tried again.
     */
    private boolean mStarted = false;

    public static AppLocation getInstance(){
        if(instance == null){
            instance = new AppLocation();
        }
        return instance;
    }

    private AppLocation() {
        // Do nothing
    }

    private void startService(){
        Logger.d("AppLocation.startService");
        // Exit if location tracker is already running
        if(mStarted) {
            Logger.d("AppLocation.startService already started");
            return;
        }

        try {
            // Android O and later require a foreground service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                App.getInstance().startForegroundService(getServiceIntent("START"));
            } else {
                App.getInstance().startService(getServiceIntent("START"));
            }
        } catch (Exception e){
            Logger.d("AppLocation.startService error: " + e.getMessage());
            return;
        }

        mStarted = true;
    }

    /**
     * The flag is cleared only if stopService does not throw.
     */
    private void stopService() {
        Logger.d("AppLocation.stopService");
        // Stop service
        try {
            App.getInstance().stopService(getServiceIntent("STOP"));
            mStarted = false;
        } catch (Exception e){
            Logger.d("AppLocation.stopService error: " + e.getMessage());
        }
    }

    private Intent getServiceIntent(String action) {
        Intent serviceIntent = new Intent(App.getInstance(), LocationService.class);
        serviceIntent.setAction(action);
        return serviceIntent;
    }

    /**
     * Tells if <b>Location Tracker</b> is running
     * @return true if Location Tracker is running o.w. false
     */
    public boolean isLocationTrackerRunning(){
        return mStarted;
    }

    /**
     * Tells if location is enabled on device for specified provider AT the time of calling this method.
     *
     * @param provider. One of
     *                  -<i>LocationManager.GPS_PROVIDER</i> / i.e. "gps"
     *                  -<i>LocationManager.NETWORK_PROVIDER</i> / i.e. "network"
     *                  -<i>NOT_SPECIFIED_PROVIDER</i> / i.e. "" if any provider is being checked
     * @return true if provider is enabled o.w. false
     */
    public boolean isDeviceLocationEnabled(String provider){
        // Provider states are read at call time, not cached.
        LocationManager lm = (LocationManager)App.getInstance().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsIsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkIsEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Check specified provider
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            return gpsIsEnabled;
        } else if(provider.equals(LocationManager.NETWORK_PROVIDER)){
            return networkIsEnabled;
        } else if(provider.equals(NOT_SPECIFIED_PROVIDER)){
            // If not specified return true only if any location provider is enabled
            return (gpsIsEnabled || networkIsEnabled);
        } else {
            // Any provider name other than gps, network or "" is reported as disabled.
            return false;
        }
    }

    /**
     * Returns the name of enabled location provider AT the time of calling this method.
     *
     * @return list of enabled String with provider name(ex. network, gps...)
     */
    public List<String> getEnabledLocationProvider(){
        // Returns null, not an empty list, if the location service cannot be queried.
        List<String> mProvider = null;
        try {
            LocationManager lm = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
            mProvider = lm.getProviders(true);
        } catch (Exception e){
            //do nothing
        }

        return mProvider;
    }

    /**
     * Tells if location tracker is enabled according to config params
     * @return true if location tracker is enabled o.w. false
     */
    public boolean isLocationTrackerEnabled(){
        // Tracking is enabled only when the configured type is exactly 2.
        return LocationParams.getInstance().getType() == 2;
    }

    /**
     * Shows a message dialog to inform the user that device location is not enabled.
     * The message ask whether or not the user wants to enable device location settings.
     * If <b>yes,</b> <i>Device location setting</i> page is displayed and a specific callback is called.
     * If <b>no,</b> a specific callback is called.
     * @param activity current activity
     * @param mCallback callback to be called
     */
    public void showMessageDeviceLocationSettings(final Activity activity, final MessageDialog.CompleteDialogCallback mCallback){
        try {
            // The dialog is built on the main thread because this method may be called from any
            // thread.
            MUiThread.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    final AppGuiCustomization guiCustomization = AppGuiCustomization.getInstance();
                    CustomDialogBuilder builder = new CustomDialogBuilder(activity);
                    builder.setAccentColor(guiCustomization.getAccentColor());
                    builder.setTitle(guiCustomization.getActionBarTitle());
                    builder.setContent(activity.getResources().getString(R.string.msgAskToShowDeviceLocationSettings));
                    builder.setCancelable(false);
                    builder.setPositiveButton(activity.getResources().getString(com.belsaro.mupdf.R.string.yes), (dialog, idOnClick) -> {
                        dialog.dismiss();
                        showDeviceLocationSettings(activity);

                        if (mCallback != null) {
                            mCallback.onPositiveButton("");
                        }
                    });
                    builder.setNegativeButton(activity.getResources().getString(com.belsaro.mupdf.R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int idOnClick) {
                            AppConfig.getInstance();
                            dialog.dismiss();
                            if (mCallback != null) {
                                mCallback.onNegativeButton();
                            }
                        }
                    });
                    builder.show();
                }
            });
        } catch (Exception e){
            Logger.e(e);
        }
    }

    /**
     * Shows device location setting page
     */
    public void showDeviceLocationSettings(Activity activity){
        try {
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts the location tracker if device location is enabled,
     * otherwise asks the user to enable device location settings.
     */
    private void verifyLocationEnabledAndStartLocationTracker(FrmModel frmModel){
        Logger.d("AppLocation.verifyLocationEnabledAndStartLocationTracker");
        // Check whether device location are enabled (gps and network location provider)
        if(!isDeviceLocationEnabled(NOT_SPECIFIED_PROVIDER)){
            // Ask the user to enable device location settings
            showMessageDeviceLocationSettings(frmModel, null);
        }else{
            //Start location services
            startLocationTracker();
        }
    }

    public void checkPermissionAndStartLocationTracker(final FrmModel frmModel){
        Logger.d("AppLocation.checkPermissionAndStartLocationTracker");
        // On Android Q and later, background location must be requested explicitly after fine
        // location.
        final String[] arrayFineAndBackgroundLocation = new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

        try {
            // Check location permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                frmModel.getPermission(Manifest.permission.ACCESS_FINE_LOCATION, new FrmModelRequestPermissionCallback() {
                    @Override
                    public void onPermissionGranted(int requestCode) {
                        frmModel.getPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION, new FrmModelRequestPermissionCallback() {
                            @Override
                            public void onPermissionGranted(int requestCode) {
                                verifyLocationEnabledAndStartLocationTracker(frmModel);
                            }

                            @Override
                            public void onPermissionDenied(int requestCode) {
                                Logger.e("onPermissionDenied " + Manifest.permission.ACCESS_BACKGROUND_LOCATION + " requestCode " + requestCode);
                            }
                        });
                    }

                    @Override
                    public void onPermissionDenied(int requestCode) {
                        Logger.e("onPermissionDenied " + Manifest.permission.ACCESS_FINE_LOCATION + " requestCode " + requestCode);
                    }
                });
            } else {
                frmModel.getPermission(Manifest.permission.ACCESS_FINE_LOCATION, new FrmModelRequestPermissionCallback() {
                    @Override
                    public void onPermissionGranted(int requestCode) {
                        verifyLocationEnabledAndStartLocationTracker(frmModel);
                    }

                    @Override
                    public void onPermissionDenied(int requestCode) {
                        Logger.e("onPermissionDenied " + new Gson().toJson(arrayFineAndBackgroundLocation) + " requestCode " + requestCode);
                    }
                });
            }
        } catch (Exception e){
            //Do nothing
        }
    }

    /**
     * Starts a <b>location tracker</b>
     */
    public void startLocationTracker(){
        Logger.d("AppLocation.startLocationTracker");
        startService();
    }

    /**
     * Stops <b>location tracker</b>
     */
    public void stopLocationTracker(){
        Logger.d("AppLocation.stopLocationTracker");
        stopService();
    }

    private LocationData toLocationData(Location result){
        String locationProvider = result.getProvider();
        String description = "LocationType=" + locationProvider;
        double accuracy     = result.getAccuracy();
        double latitude     = result.getLatitude();
        double longitude    = result.getLongitude();
        double altitude     = result.getAltitude();
        double speed        = result.getSpeed();
        // The null check comes too late to matter: result has already been dereferenced above, so
        // a null result throws first.
        long   deviceTime   = (result != null) ? result.getTime() : System.currentTimeMillis();

        // Create location data object
        return new LocationData(deviceTime, latitude, longitude, altitude, speed, false,
                accuracy, accuracy, description, null, locationProvider);
    }

    /**
     * Reports one location at most. Whichever comes first wins: a recent last-known fix, the first
     * live update, or the timeout. The atomic compareAndSet keeps the callback from firing twice.
     */
    public void getCurrentLocation(Context context, int criteraAccurancy, final int timeoutSec, final LastLocationCallBack callBack){
        try {
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
            int permission = App.checkSelfPermission(context, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION });

            if (permission == PackageManager.PERMISSION_GRANTED) {
                final AtomicReference<LocationData> atomicCurrentLocation = new AtomicReference<>();

                // Start timeout for current location callback
                final MHandler currentLocationTimeoutHandler = new MHandler();

                LocationCallback locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (locationResult == null) {
                            return;
                        }

                        for (Location location : locationResult.getLocations()) {
                            // Only the first location to set the reference is delivered; later
                            // ones in the batch and later callbacks are ignored.
                            if(atomicCurrentLocation.compareAndSet(null, toLocationData(location))){
                                if(callBack != null) callBack.onLocationAvailable(atomicCurrentLocation.get());

                                // Clean handler and callbacks and stop locations updates
                                currentLocationTimeoutHandler.removeCallbacksAndMessages(null);
                                // Stops updates once a fix is delivered; the timeout is cancelled
                                // just above so it cannot report a failure afterwards.
                                fusedLocationClient.removeLocationUpdates(this);
                                break;
                            }
                        }
                    }
                };

                // Runable for not available callback
                Runnable notAvailableRunnable = () -> {
                    fusedLocationClient.removeLocationUpdates(locationCallback);
                    if(atomicCurrentLocation.get() == null) {
                        if(callBack != null) callBack.onLocationNotAvailable(true);
                    }
                };

                // Build location request
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(criteraAccurancy == CRITERIA_ACCURACY_FINE ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                // Asks for updates every 5 s; only the first one is used.
                locationRequest.setInterval(5000);
                locationRequest.setFastestInterval(5000);

                // Add timeout
                int currentLocationTimeoutMillis = timeoutSec * 1000;
                currentLocationTimeoutHandler.postDelayed(notAvailableRunnable, currentLocationTimeoutMillis);

                // A null looper makes the fused client deliver results on the calling thread's
                // looper, so this must be called from a looper thread.
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);

                // By default a last-known fix is accepted if it is under 24 h old (86400 s,
                // 86,400,000 ms).
                long locValidSec = AppConfig.getInstance().getIntValue("loclastpositionvalidsec", 24 * 60 * 60);
                long locValidMillis = locValidSec * 1000;

                // Set up callbacks for last location
                fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                    if(location != null) {
                        long locAgeMillis = System.currentTimeMillis() - location.getTime();
                        // A fix of exactly the valid age, or older, is ignored and the live
                        // request goes on.
                        if(locAgeMillis < locValidMillis){
                            // Clean handler and callbacks and stop locations updates
                            currentLocationTimeoutHandler.removeCallbacksAndMessages(null);
                            // Live updates are stopped before the compareAndSet, so a fix that
                            // arrives late does not restart them.
                            fusedLocationClient.removeLocationUpdates(locationCallback);

                            if(atomicCurrentLocation.compareAndSet(null, toLocationData(location))) {
                                if (callBack != null)
                                    callBack.onLocationAvailable(atomicCurrentLocation.get());
                            }
                        }
                    }
                });
            } else {
                if(callBack != null) callBack.onLocationNotAvailable(false);
            }
        } catch (Exception e){
            Logger.e(e);
            // An exception at setup, or missing permission, is reported as not available with
            // timeOut false.
            if(callBack != null) callBack.onLocationNotAvailable(false);
        }
    }
}
