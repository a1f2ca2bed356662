/*
 * Keeps the beacon settings as a String-to-String map, saved with Java serialization to the
 * private app file beacon.config. reload copies every beacon value from AppConfig into the map,
 * turning booleans and numbers into text. Each store rewrites the file and marks the in-memory map
 * stale. The typed getters read through get, which first re-reads the file when the map is stale,
 * then parse the text, falling back to defaults or lower bounds for numbers. One shared instance
 * comes from getInstance, so all callers share the same map and flag.
 */
package com.belsaro.mdc.android.advancedfeatures.beacon.config;

import android.content.Context;

import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.log.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class BeaconParams implements AppConfig.ParamsKeys {

    /**
     * Opened through App's file methods with MODE_PRIVATE, so the name is relative to the app's
     * own files area.
     */
    private static final String configFileName = "beacon.config";
    private static BeaconParams instance = null;
    /**
     * True when the map in memory may be older than the file. set turns it on after writing and
     * readConfig turns it off, so the next get after any set re-reads the file.
     */
    private boolean reloadNeeded = false;
    /**
     * Keys are the AppConfig parameter names used in reload. Values are stored text: booleans as
     * "true" or "false", numbers as produced by Integer.toString or Double.toString.
     */
    private HashMap<String,String> mListOfConfig = null;

    public static final int MIN_ALARM_BEACON_CANCEL_ALARM_TIMEOUT_SEC = 10;         // 10 seconds
    public static final int MIN_ALARM_BEACON_ALARM_INTERVAL_SEC = 30;               // 30 seconds

    private static final double DEF_RANGE_METERS_LOCATION = 4;     			// default location range in meters
    private static final double DEF_RANGE_METERS_ALARM = 1;     			    // default alarm range in meters

    /**
     * Starting stale makes the first get load whatever an earlier run saved in beacon.config.
     */
    private BeaconParams(){
        reloadNeeded = true;
        mListOfConfig = new HashMap<>();
    }

    private void readConfig() {
        Logger.d("BeaconParams.readConfig");
        FileInputStream fIn = null;
        try {
            // If the file does not exist, the current map is kept unchanged and fIn stays null.
            // The empty catch around close below absorbs that case.
            if (App.getInstance().fileExists(configFileName)) {
                fIn = App.getInstance().openFileInput(configFileName);
                ObjectInputStream oIn = new ObjectInputStream(fIn);
                // Replaces the whole map with the deserialized one. If reading fails, the
                // exception is logged and the previous map stays in place.
                mListOfConfig = (HashMap<String,String>) oIn.readObject();
            }
        } catch (Exception e) {
            Logger.e(e);
        } finally {
            try {
                fIn.close();
            } catch (Exception e) {
            }
        }
        // Cleared even after a failed read, so the file is not read again until the next set marks
        // the map stale.
        reloadNeeded = false;
    }

    private void writeConfig() {
        Logger.d("BeaconParams.writeConfig");
        FileOutputStream fOut = null;
        try {
            // MODE_PRIVATE replaces any existing file, so each write stores the complete map, not
            // just the key that changed.
            fOut = App.getInstance().openFileOutput(configFileName, Context.MODE_PRIVATE);
            ObjectOutputStream oOut = new ObjectOutputStream(fOut);
            oOut.writeObject(mListOfConfig);
            fOut.flush();
        } catch (Exception e) {
            Logger.e(e);
        } finally {
            try {
                fOut.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes through at once. The key is updated in memory, the whole map is saved to disk, and
     * the map is marked stale so the next get reloads it from the file.
     */
    private void set(String configKey, String configValue) {
        Logger.d("BeaconParams.set: " + configKey + "=" + configValue);
        mListOfConfig.put(configKey, configValue);
        writeConfig();
        reloadNeeded = true;
    }

    /**
     * Returns the stored text for a key after trimming, or the empty string when the map is null.
     * Every lookup and its value are logged at debug level.
     */
    private String get(String configKey) {
        if (reloadNeeded) readConfig();
        String param = "";
        if (mListOfConfig != null) {
            param = StringUtils.trim(mListOfConfig.get(configKey));
        }
        Logger.d("BeaconParams.get: " + configKey + "=" + param);
        return param;
    }

    /**
     * Creates the shared instance on the first call; every later call returns that same object.
     */
    public static BeaconParams getInstance() {
        if (instance == null) {
            instance = new BeaconParams();
        }
        return instance;
    }

    /**
     * Pulls each beacon parameter from AppConfig and stores it under the same key name. Because
     * every set rewrites the file, all 26 keys are on disk once this returns. Values are copied as
     * AppConfig returns them; the minimums and fallbacks are applied only in the getters.
     */
    public void reload(){

        AppConfig cfg = AppConfig.getInstance();

        // Enable/disable beacon
        boolean enableBeacons = cfg.getBooleanValue("enablebeacons");

        // Event beacon
        boolean eventBeaconEnabled = cfg.getBooleanValue("eventbeaconenabled");
        String eventBeaconRegionUuid = cfg.getStringValue("eventbeaconregionuuid");
        String eventBeaconRegionMajor = cfg.getStringValue("eventbeaconregionmajor");
        String eventBeaconRegionMinor = cfg.getStringValue("eventbeaconregionminor");

        // Enable/disable beacon background searching
        boolean enableBeaconsBackground = cfg.getBooleanValue("enablebeaconsbackground");

        // Alarm beacon
        boolean alarmBeaconEnabled = cfg.getBooleanValue("alarmbeaconenabled");
        int alarmBeaconCancelAlarmtimeout = cfg.getIntValue("alarmbeaconcancelalarmtimeout");
        int alarmBeaconAlarmInterval = cfg.getIntValue("alarmbeaconalarminterval");
        String alarmBeaconUuid = cfg.getStringValue("alarmbeaconuuid");
        String alarmBeaconMajor = cfg.getStringValue("alarmbeaconmajor");
        String alarmBeaconMinor = cfg.getStringValue("alarmbeaconminor");

        // Distance beacon
        boolean distanceBeaconEnabled = cfg.getBooleanValue("distancebeaconenabled");
        String distanceBeaconUuid = cfg.getStringValue("distancebeaconuuid");
        String distanceBeaconMajor = cfg.getStringValue("distancebeaconmajor");
        String distanceBeaconMinor = cfg.getStringValue("distancebeaconminor");
        // Stored as Double text, for example 2.5 becomes "2.5", and parsed back by
        // getDistanceBeaconRangeMetersAlarm.
        double distanceBeaconRangeMetersAlarm = cfg.getDoubleValue("distancebeaconrangemetersalarm");
        String distanceBeaconDevicesSpecs = cfg.getStringValue("distancebeacondevicespecs");
        double distanceBeaconDevice1MeterRssi = cfg.getDoubleValue("distancebeacondevice1meterrssi");
        int distanceBeaconSensibility = cfg.getIntValue("distancebeaconsensibility");

        // Location beacon
        boolean locationBeaconEnabled = cfg.getBooleanValue("locationbeaconenabled");
        String locationBeaconUuid = cfg.getStringValue("locationbeaconuuid");
        String locationBeaconMajor = cfg.getStringValue("locationbeaconmajor");
        double locationBeaconRangeMeters = cfg.getDoubleValue("locationbeaconrangemeters");
        // This key spelling has to match the one written below and the one read by
        // getLocationBeaconDevicesSpecs, or the value is lost.
        String locationBeaconDevicesSpecs = cfg.getStringValue("locationbeaconevicespecs");
        double locationBeaconDevice1MeterRssi = cfg.getDoubleValue("locationbeacondevice1meterrssi");

        set("enablebeacons", Boolean.toString(enableBeacons));
        set("eventbeaconenabled", Boolean.toString(eventBeaconEnabled));
        set("eventbeaconregionuuid", eventBeaconRegionUuid);
        set("eventbeaconregionmajor", eventBeaconRegionMajor);
        set("eventbeaconregionminor", eventBeaconRegionMinor);
        set("enablebeaconsbackground", Boolean.toString(enableBeaconsBackground));
        set("alarmbeaconenabled", Boolean.toString(alarmBeaconEnabled));
        set("alarmbeaconcancelalarmtimeout", Integer.toString(alarmBeaconCancelAlarmtimeout));
        set("alarmbeaconalarminterval", Integer.toString(alarmBeaconAlarmInterval));
        set("alarmbeaconuuid", alarmBeaconUuid);
        set("alarmbeaconmajor", alarmBeaconMajor);
        set("alarmbeaconminor", alarmBeaconMinor);
        set("distancebeaconenabled", Boolean.toString(distanceBeaconEnabled));
        set("distancebeaconuuid", distanceBeaconUuid);
        set("distancebeaconmajor", distanceBeaconMajor);
        set("distancebeaconminor", distanceBeaconMinor);
        set("distancebeaconrangemetersalarm", Double.toString(distanceBeaconRangeMetersAlarm));
        set("distancebeacondevicespecs", distanceBeaconDevicesSpecs);
        set("distancebeacondevice1meterrssi", Double.toString(distanceBeaconDevice1MeterRssi));
        set("distancebeaconsensibility", Integer.toString(distanceBeaconSensibility));
        set("locationbeaconenabled", Boolean.toString(locationBeaconEnabled));
        set("locationbeaconuuid", locationBeaconUuid);
        set("locationbeaconmajor", locationBeaconMajor);
        set("locationbeaconrangemeters", Double.toString(locationBeaconRangeMeters));
        set("locationbeaconevicespecs", locationBeaconDevicesSpecs);
        set("locationbeacondevice1meterrssi", Double.toString(locationBeaconDevice1MeterRssi));
    }

    /**
     * Background searching counts as on when its own flag is true or when the alarm beacon is
     * enabled. For example, background "false" with alarm "true" returns true.
     */
    public boolean isBeaconBackgroundEnabled() {
        boolean ret = Boolean.parseBoolean(get("enablebeaconsbackground"));
        if (ret || isAlarmBeaconEnabled()){
            return true;
        }
        return false;
    }

    public boolean isBeaconEnabled() {
        // Boolean.parseBoolean is true only for "true", ignoring case, so an empty or missing
        // value means disabled. The other is...Enabled getters below follow the same rule.
        return Boolean.parseBoolean(get("enablebeacons"));
    }

    public boolean isEventBeaconEnabled() {
        return Boolean.parseBoolean(get("eventbeaconenabled"));
    }

    public String getEventBeaconRegionUuid() {
        return get("eventbeaconregionuuid");
    }

    public String getEventBeaconRegionMajor() {
        return get("eventbeaconregionmajor");
    }

    public String getEventBeaconRegionMinor() {
        return get("eventbeaconregionminor");
    }

    public boolean isAlarmBeaconEnabled() {
        return Boolean.parseBoolean(get("alarmbeaconenabled"));
    }

    /**
     * Applies a 10-second floor: a stored 5 returns 10, while a stored 45 returns 45.
     */
    public int getAlarmBeaconCancelAlarmtimeoutSec() {
        int ret = NumberUtils.convertStringToInteger(get("alarmbeaconcancelalarmtimeout"));
        if (ret < MIN_ALARM_BEACON_CANCEL_ALARM_TIMEOUT_SEC) return MIN_ALARM_BEACON_CANCEL_ALARM_TIMEOUT_SEC;
        return ret;
    }

    /**
     * Same clamp with a 30-second floor: a stored 0 returns 30, while 60 returns 60.
     */
    public int getAlarmBeaconAlarmIntervalSec() {
        int ret = NumberUtils.convertStringToInteger(get("alarmbeaconalarminterval"));
        if (ret < MIN_ALARM_BEACON_ALARM_INTERVAL_SEC) return MIN_ALARM_BEACON_ALARM_INTERVAL_SEC;
        return ret;
    }

    public String getAlarmBeaconUuid() {
        return get("alarmbeaconuuid");
    }

    public String getAlarmBeaconMajor() {
        return get("alarmbeaconmajor");
    }

    public String getAlarmBeaconMinor() {
        return get("alarmbeaconminor");
    }

    public boolean isDistanceBeaconEnabled() {
        return Boolean.parseBoolean(get("distancebeaconenabled"));
    }

    public String	getDistanceBeaconUuid(){
        return get("distancebeaconuuid");
    }

    public String	getDistanceBeaconMajor(){
        return get("distancebeaconmajor");
    }

    public String	getDistanceBeaconMinor(){
        return get("distancebeaconminor");
    }

    public double getDistanceBeaconRangeMetersAlarm(){
        // Passes DEF_RANGE_METERS_ALARM (1 metre) to the converter as the fallback; a stored "2.5"
        // returns 2.5.
        return NumberUtils.convertStringToDouble(get("distancebeaconrangemetersalarm"), DEF_RANGE_METERS_ALARM);
    }

    public String	getDistanceBeaconDevicesSpecs(){
        return get("distancebeacondevicespecs");
    }

    public double	getDistanceBeaconDevice1MeterRssi() {
        // Here the fallback handed to the converter is 0.
        return NumberUtils.convertStringToDouble(get("distancebeacondevice1meterrssi"), 0);
    }

    public int getDistanceBeaconLocalSensibility(){
        // Integer conversion with 0 as the fallback; no minimum is applied, unlike the alarm
        // timings.
        return NumberUtils.convertStringToInteger(get("distancebeaconsensibility"), 0);
    }

    public boolean isLocationBeaconEnabled() {
        return Boolean.parseBoolean(get("locationbeaconenabled"));
    }

    public String	getLocationBeaconUuid(){
        return get("locationbeaconuuid");
    }

    public String	getLocationBeaconMajor(){
        return get("locationbeaconmajor");
    }

    public double getLocationBeaconRangeMeters(){
        // Uses DEF_RANGE_METERS_LOCATION (4 metres) as the fallback; a stored "6.0" returns 6.0.
        return NumberUtils.convertStringToDouble(get("locationbeaconrangemeters"), DEF_RANGE_METERS_LOCATION);
    }

    public String	getLocationBeaconDevicesSpecs(){
        return get("locationbeaconevicespecs");
    }

    public double	getLocationBeaconDevice1MeterRssi(){
        return NumberUtils.convertStringToDouble(get("locationbeacondevice1meterrssi"), 0);
    }

    @Override
    public String toString() {
        // Prints the map as currently held in memory without triggering a reload, so it can lag
        // behind the file while the map is stale.
        return "BeaconParams{" +
                "mListOfConfig=" + mListOfConfig +
                '}';
    }
}
