/*
 * Gives WebView JavaScript access to device location. getLocation requests fine location
 * permission, asks AppLocation for a current fix with a priority derived from the requested
 * accuracy, reverse-geocodes it into a readable address and answers through JSM events tagged with
 * the caller's idRef. Other methods query AppLocation directly for the location setting, the
 * enabled providers and the tracker state. The settings prompt and starting or stopping the
 * tracker are only signalled as events for the listener to carry out.
 */
package com.belsaro.mdc.android.script.js;

import android.Manifest;
import android.location.Address;
import android.location.Geocoder;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belsaro.mdc.android.app.AppLocation;
import com.belsaro.mdc.android.gui.frmmodel.callback.FrmModelRequestPermissionCallback;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.LocationData;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.event.JSMEventID;
import com.belsaro.mdc.android.script.event.JSMEventListener;

import java.util.List;
import java.util.Locale;

public class JSMLocation extends AJSM {


    //**********************************************************************************************
    // CONSTANTS
    //**********************************************************************************************
    private static final int LOW_ACCURANCY = -2;
    /**
     * Accuracy codes expected from JavaScript. Only HIGH_ACCURANCY changes the provider priority;
     * LOW_ACCURANCY and every other value give the default.
     */
    private static final int HIGH_ACCURANCY = -1;



    public JSMLocation(final JSEvaluator jsEvaluator, final FrmMdcApp frmMdcApp, final JSMEventListener listener) {
        super(jsEvaluator, frmMdcApp, listener);
    }



    /**
     * Asks the Geocoder for at most one address at the fix's coordinates. With no result, or if
     * geocoding throws, it falls back to the raw coordinates, so latitude 45.5 and longitude 9.2
     * give "Lat. 45.5 Lng. 9.2". Otherwise it joins the first address line, locality and country
     * with commas.
     */
    private String getAddress(final LocationData locationData){

        String address;

        Geocoder geocoder;
        List<Address> addresses = null;
        geocoder = new Geocoder(getFrmMdcApp(), Locale.getDefault());

        try {
            addresses = geocoder.getFromLocation(locationData.getLatitude(), locationData.getLongitude(), 1);
        } catch (Exception e) {
            Logger.e(e);
        }

        if (addresses == null || addresses.size() <= 0) {
            address = String.format("Lat. " + locationData.getLatitude() + " Lng. " + locationData.getLongitude());
        } else {
            Address addressObj = addresses.get(0);
            // The first address line is used when getMaxAddressLineIndex is 0 or above, otherwise
            // the first field is empty. A null locality or country is
            // printed as "null".
            address = String.format("%s, %s, %s",
                    addressObj.getMaxAddressLineIndex() >= 0 ? addressObj.getAddressLine(0) : "",
                    addressObj.getLocality(),
                    addressObj.getCountryName());
        }

        return address;
    }



    /**
     * The result arrives only as an asynchronous event. EVENT_ID_JSMLOCATION_ON_LOCATION carries
     * idRef, address, latitude and longitude, while EVENT_ID_JSMLOCATION_ON_TIMEOUT carries only
     * idRef. The idRef lets the script match an answer to its request when several are pending.
     */
    @JavascriptInterface
    public void getLocation(final int idRef, final int accuracy, final int timeoutSec) {

        final FrmModelRequestPermissionCallback callback = new FrmModelRequestPermissionCallback() {
            @Override
            public void onPermissionGranted(int requestCode) {

                // An accuracy of -1 (HIGH_ACCURANCY) maps to priority 1 and anything else to 2;
                // timeoutSec is passed on unchanged.
                int providerPriority = 2;
                if(accuracy == HIGH_ACCURANCY){
                    providerPriority = 1;
                }

                AppLocation appLocation = AppLocation.getInstance();
                appLocation.getCurrentLocation(getFrmMdcApp(), providerPriority, timeoutSec, new AppLocation.LastLocationCallBack() {
                    @Override
                    public void onLocationNotAvailable(boolean isReachedTimeout) {
                        // Sent whether or not the timeout was actually reached, so the script
                        // cannot tell an expired wait from an unavailable location.
                        fireJSMEvent(JSMEventID.EVENT_ID_JSMLOCATION_ON_TIMEOUT, null, idRef);
                    }

                    @Override
                    public void onLocationAvailable(final LocationData locationData) {

                        String address = getAddress(locationData);
                        double lat = locationData.getLatitude();
                        double lng = locationData.getLongitude();
                        fireJSMEvent(JSMEventID.EVENT_ID_JSMLOCATION_ON_LOCATION, null, idRef, address, lat, lng);
                    }
                });
            }

            @Override
            public void onPermissionDenied(int requestCode) {
                // A denied permission is reported with the same timeout event, so the script sees
                // it exactly like a failed fix.
                fireJSMEvent(JSMEventID.EVENT_ID_JSMLOCATION_ON_TIMEOUT, null, idRef);
            }
        };

        final String vPerm = Manifest.permission.ACCESS_FINE_LOCATION;
        getFrmMdcApp().getPermission(vPerm, callback);
    }



    @JavascriptInterface
    public boolean isDeviceLocationEnabled(){

        // Init return value
        boolean isDeviceLocationEnabled = false;

        // Call isDeviceLocationEnabled
        final String checkPermission = "";
        // The answer comes straight from AppLocation, with no permission request made here.
        isDeviceLocationEnabled = AppLocation.getInstance().isDeviceLocationEnabled(checkPermission);

        // Return value
        return isDeviceLocationEnabled;
    }



    @JavascriptInterface
    public String getEnabledLocationProvider(){

        // Init return value
        String enabledLocationProviderToJson = "";

        // Get all enabled provider
        AppLocation appLocation = AppLocation.getInstance();
        // Returns an empty string when AppLocation gives no list; otherwise returns a
        // pretty-printed JSON array of the provider names.
        final List<String> enabledLocationProvider = appLocation.getEnabledLocationProvider();
        if(enabledLocationProvider != null){
            final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
            enabledLocationProviderToJson = GSON.toJson(enabledLocationProvider);
        }

        // Return value
        return enabledLocationProviderToJson;
    }



    @JavascriptInterface
    public void showMessageDeviceLocationSettings(){
        // Showing the settings prompt is left to the event listener; this method displays nothing
        // itself.
        fireJSMEvent(JSMEventID.EVENT_ID_JSMLOCATION_SHOW_DEVICE_LOCATION_SETTINGS, null);
    }



    @JavascriptInterface
    public boolean isLocationTrackerRunning(){
        return AppLocation.getInstance().isLocationTrackerRunning();
    }



    @JavascriptInterface
    public void startLocationTracker(){
        // Starting and stopping the tracker are requested through events that the listener carries
        // out, rather than by calling AppLocation here.
        fireJSMEvent(JSMEventID.EVENT_ID_JSMLOCATION_START_LOCATION_TRACKER, null);
    }



    @JavascriptInterface
    public void stopLocationTracker(){
        fireJSMEvent(JSMEventID.EVENT_ID_JSMLOCATION_STOP_LOCATION_TRACKER, null);
    }



    public static final String getName(){
        return "JSMLocation";
    }
}
