/*
 * Exposes beacon control to page scripts through the JavaScript bridge. Working methods pass
 * through checkBeacon and then delegate to the AppBeacon singleton. Getters return the configured
 * MdcBeacon objects as pretty-printed JSON, or "" when the check fails. The show methods fire
 * EVENT_ID_JSMBEACON_SHOW_SETTING with a numeric mode as the first parameter (1, 2, 3 or 10) so
 * the listener can open the matching settings screen. A group of retired methods ignore their
 * arguments and only record a deprecation notice.
 */
package com.belsaro.mdc.android.script.js;

import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belsaro.mdc.android.app.AppBeacon;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.model.MdcBeacon;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.event.JSMEventID;
import com.belsaro.mdc.android.script.event.JSMEventListener;
import com.belsaro.mdc.android.script.model.JSBeacon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings(value = {"unused"})
public class JSMBeacon extends AJSM {


    public JSMBeacon(JSEvaluator jsEvaluator, FrmMdcApp frmMdcApp, JSMEventListener listener) {
        super(jsEvaluator, frmMdcApp, listener);
    }


    // Retired entry points keep their signatures so scripts that still call them find the method.
    // Each one ignores its arguments and only logs a deprecation warning.
    @Deprecated
    @JavascriptInterface
    public void startAdvertising(boolean autoStartWhenMdcStart) {
        // moreInfo takes the method-name slot, so the log reads "JSMBeacon.startAdvertising(...)
        // Replaced by: ...".
        String moreInfo = "startAdvertising(boolean autoStartWhenMdcStart) Replaced by: setBeaconEnabled(boolean enabled)";
        printJsDeprecated(getName(), moreInfo);
    }


    @JavascriptInterface
    public void startScanning() {
        String moreInfo = "startScanning() Replaced by: setBeaconEnabled(boolean enabled)";
        printJsDeprecated(getName(), moreInfo);
    }


    @JavascriptInterface
    public void stopScanning() {
        String moreInfo = "stopScanning() Replaced by: setBeaconEnabled(boolean enabled)";
        printJsDeprecated(getName(), moreInfo);
    }




    @Deprecated
    @JavascriptInterface
    public void startAdvertising() {
        String moreInfo = "startAdvertising() Replaced by: setBeaconEnabled(boolean enabled)";
        printJsDeprecated(getName(), moreInfo);
    }


    @Deprecated
    @JavascriptInterface
    public void stopAdvertising() {
        String moreInfo = "stopAdvertising() Replaced by: setBeaconEnabled(boolean enabled)";
        printJsDeprecated(getName(), moreInfo);
    }


    @Deprecated
    @JavascriptInterface
    public void setAutoStartWhenMdcStart(boolean autoStart) {
        String moreInfo = "setAutoStartWhenMdcStart() is automatically determinated";
        printJsDeprecated(getName(), moreInfo);
    }


    @JavascriptInterface
    public void setRegion(String id1, String id2, String id3) {
        String moreInfo = "setRegion(String id1, String id2, String id3)  Replaced by: setEventRegion(String id1, String id2, String id3)";
        printJsDeprecated(getName(), moreInfo);
    }


    // These scan and distance tuning setters are no-ops as well; only the warning is logged.
    @JavascriptInterface
    public void setBackgroundScanPeriod(long period) {
        String moreInfo = "setBackgroundScanPeriod(long period) has no effect";
        printJsDeprecated(getName(), moreInfo);
    }


    @JavascriptInterface
    public void setForegroundScanPeriod(long period) {
        String moreInfo = "setForegroundScanPeriod(long period) has no effect";
        printJsDeprecated(getName(), moreInfo);
    }


    @JavascriptInterface
    public void setBeaconMaxAge(long age) {
        String moreInfo = "setBeaconMaxAge(long age) has no effect";
        printJsDeprecated(getName(), moreInfo);
    }


    @JavascriptInterface
    public void setBeaconMinDistanceToChange(double distance) {
        String moreInfo = "setBeaconMinDistanceToChange(double distance) has no effect";
        printJsDeprecated(getName(), moreInfo);
    }




    // Master switch; unlike the feature methods below, it is not routed through checkBeacon.
    @JavascriptInterface
    public void setBeaconEnabled(boolean enabled) {
          AppBeacon.getInstance().setBeaconEnabled(enabled);
    }

    @JavascriptInterface
    public boolean isBeaconEnabled() {
        return AppBeacon.getInstance().isBeaconEnabled();
    }






    // Event beacons: an on/off switch, a region filter of three ids, and a list of the beacons
    // collected.
    @JavascriptInterface
    public void setEventBeaconEnabled(boolean enabled) {
        if(checkBeacon()) {
            AppBeacon.getInstance().setEventBeaconEnabled(enabled);
        }
    }

    @JavascriptInterface
    public boolean isEventBeaconEnabled() {
        if(checkBeacon()) {
            return AppBeacon.getInstance().isEventBeaconEnabled();
        }
        return false;
    }

    @JavascriptInterface
    public void setEventRegion(String id1, String id2, String id3) {
        if (checkBeacon()) {
            AppBeacon.getInstance().setEventRegion(id1, id2, id3);
        }
    }

    @JavascriptInterface
    public void clearEventBeaconList() {
        if(checkBeacon()) {
            AppBeacon.getInstance().clearEventBeaconList();
        }
    }

    // Returns "" when the check fails or AppBeacon returns a null list; an empty collection gives
    // "[]". Each MdcBeacon is wrapped in a JSBeacon, so the script sees JSBeacon's fields.
    @JavascriptInterface
    public String getEventBeaconList() {
        String text = "";
        if(checkBeacon()) {

            Collection<MdcBeacon> listBeacon = AppBeacon.getInstance().getEventBeaconList();
            if (listBeacon != null) {

                List<JSBeacon> listJsBeacon = new ArrayList<>();
                for(MdcBeacon eventBeacon : listBeacon) {
                    JSBeacon jsBean = new JSBeacon(eventBeacon);
                    listJsBeacon.add(jsBean);
                }

                // Pretty printing adds newlines and indentation; scripts need JSON.parse to use
                // the result.
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                text = gson.toJson( listJsBeacon );
            }
        }
        return text;
    }





    @JavascriptInterface
    public void setAlarmBeaconEnabled(boolean enabled) {
        if (checkBeacon()) {
            AppBeacon.getInstance().setAlarmBeaconEnabled(enabled);
        }
    }

    @JavascriptInterface
    public boolean isAlarmBeaconEnabled() {
        if(checkBeacon()) {
            return AppBeacon.getInstance().isAlarmBeaconEnable();
        }
        return false;
    }

    @JavascriptInterface
    public void setAlarmBeacon(String id1, String id2, String id3) {
        if (checkBeacon()) {
            AppBeacon.getInstance().setAlarmBeacon(id1, id2, id3);
        }
    }

    @JavascriptInterface
    public String getAlarmBeacon(String id1, String id2, String id3) {
        String text = "";
        if (checkBeacon()) {
            // Gson turns a null beacon into the string "null", not "".
            MdcBeacon mbds = AppBeacon.getInstance().getAlarmBeacon();

            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            text = gson.toJson(mbds);
        }
        return text;
    }





    // Returns AppBeacon's own result for the change, and false when the check fails.
    @JavascriptInterface
    public boolean setDistanceBeaconEnabled(boolean enable) {
        if(checkBeacon()){
            return AppBeacon.getInstance().setDistanceBeaconEnabled(enable);
        }
        return false;
    }

    @JavascriptInterface
    public boolean isDistanceBeaconEnabled() {
        if(checkBeacon()){
            return AppBeacon.getInstance().isDistanceBeaconEnabled();
        }
        return false;
    }

    @JavascriptInterface
    public void setDistanceBeacon(String id1,  String id2, String id3) {
        if(checkBeacon()){
            AppBeacon.getInstance().setDistanceBeacon(id1, id2, id3);
        }
    }

    @JavascriptInterface
    public String getDistanceBeacon() {
        String text = "";
        if(checkBeacon()) {
            MdcBeacon mbds = AppBeacon.getInstance().getDistanceBeacon();
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            text = gson.toJson(mbds);
        }
        return text;
    }

    // Fires the event only when all three stored ids are non-empty. For example, id3 "" returns
    // false with no event; otherwise the params are mode 1 followed by id1, id2 and id3.
    @JavascriptInterface
    public boolean showDistanceBeaconCalibration() {
        if(checkBeacon()) {
            MdcBeacon mbds = AppBeacon.getInstance().getDistanceBeacon();

            String id1 = mbds.getId1();
            String id2 = mbds.getId2();
            String id3 = mbds.getId3();

            if(!id1.isEmpty() && !id2.isEmpty() && !id3.isEmpty() ) {
                fireJSMEvent(JSMEventID.EVENT_ID_JSMBEACON_SHOW_SETTING, null, 1, id1, id2, id3);
                return true;
            }
        }
        return false;
    }

    @JavascriptInterface
    public boolean showDistanceBeaconSetSensibility() {
        if (checkBeacon()) {
            MdcBeacon mbds = AppBeacon.getInstance().getDistanceBeacon();

            String id1 = mbds.getId1();
            String id2 = mbds.getId2();
            String id3 = mbds.getId3();
            if (!id1.isEmpty() && !id2.isEmpty() && !id3.isEmpty()) {
                // Mode 2 carries no ids, only the mode number.
                fireJSMEvent(JSMEventID.EVENT_ID_JSMBEACON_SHOW_SETTING, null, 2);
                return true;
            }
        }
        return false;
    }

    @JavascriptInterface
    public void showDistanceBeaconRegister(boolean startDistanceBeconIfRegistered) {
        if(checkBeacon()) {
            // Mode 3 carries the flag and needs no stored ids, unlike modes 1 and 2.
            fireJSMEvent(JSMEventID.EVENT_ID_JSMBEACON_SHOW_SETTING, null, 3, startDistanceBeconIfRegistered);
        }
    }





    // The location beacon is identified by major and minor only.
    @JavascriptInterface
    public boolean setLocationBeaconEnabled(boolean enable) {
        if(checkBeacon()){
            return AppBeacon.getInstance().setLocationBeaconEnabled(enable);
        }
        return false;
    }

    @JavascriptInterface
    public boolean isLocationBeaconEnabled() {
        if(checkBeacon()){
            return AppBeacon.getInstance().isLocationBeaconEnabled();
        }
        return false;
    }

    @JavascriptInterface
    public void setLocationBeacon(String major,  String minor) {
        if(checkBeacon()){
            AppBeacon.getInstance().setLocationBeacon(major, minor);
        }
    }

    @JavascriptInterface
    public String getLocationBeacon() {
        String text = "";
        if(checkBeacon()) {
            MdcBeacon localizationBeacon = AppBeacon.getInstance().getLocationBeacon();
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            text = gson.toJson(localizationBeacon);
        }
        return text;
    }


    @JavascriptInterface
    public void showLocationBeaconCalibration(String uuid, String major, String minor) {
        if(checkBeacon()) {
            // Mode 10 passes the caller's ids, not the stored location beacon.
            fireJSMEvent(JSMEventID.EVENT_ID_JSMBEACON_SHOW_SETTING, null, 10, uuid, major, minor);
        }
    }




    // Returns true, so every method guarded by it goes straight through to AppBeacon.
    private boolean checkBeacon() {
        return true;
    }


    // Used as the class label in script log messages.
    public final static String getName() {
        return "JSMBeacon";
    }

}
