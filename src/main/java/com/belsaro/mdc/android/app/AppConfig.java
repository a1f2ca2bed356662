/*
 * Keeps an in-memory copy of the config table in mValues, plus mChangedKeys, the keys changed
 * since the last notifyChange, both guarded by this object's lock. setValue updates the map,
 * records the change and writes the row. reload replaces the whole map from the table and records
 * the differences. No event is posted until a caller invokes notifyChange, so a batch of writes
 * and reloads produces one event that lists every changed key. The typed getters parse the stored
 * strings on each call.
 */
package com.belsaro.mdc.android.app;

import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Config;
import com.belsaro.mdc.android.model.eventbus.ChangedAppConfigEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The app settings: name/value pairs kept in the config table (configtable), the table the server
 * sends and the admin command "updateconfigtable" updates. The values are read once into memory;
 * setValue writes memory and table together, and reload reads the table again after the sync or
 * another writer changed it.
 *
 * A missing key reads as "", 0 or false. Booleans are stored as "1" and "0", so a flag can also
 * be read with getIntValue; "true" also reads as true.
 */
public class AppConfig {

    private static final String TAG = "APP_CONFIG";

    /**
     * The setting names the app uses. Classes implement this interface to have the names at hand.
     */
    public interface ParamsKeys {
        /**
         * Each constant is its own name in lower case, the form the table uses. notifyChange
         * upper-cases keys back, so an entry of the event's category matches a constant's name.
         */
        String ACTIVATIONCODE = "activationcode";
        String ACTIVATIONSTATUS = "activationstatus";
        String ACTIVATIONTYPE = "activationtype";
        String ALARMBEACONALARMINTERVAL = "alarmbeaconalarminterval";
        String ALARMBEACONCANCELALARMTIMEOUT = "alarmbeaconcancelalarmtimeout";
        String ALARMBEACONENABLED = "alarmbeaconenabled";
        String ALARMBEACONMAJOR = "alarmbeaconmajor";
        String ALARMBEACONMINOR = "alarmbeaconminor";
        String ALARMBEACONUUID = "alarmbeaconuuid";
        String APPLOCALLOGSPECS = "applocallogspecs";
        String APPREMOTELOGSPECS = "appremotelogspecs";
        /** The app update service base URL (AppUpdater); empty means the built-in address */
        String APPUPDATEBASEURL = "appupdatebaseurl";
        String BARCODELIBRARY = "barcodelibrary";
        String CMREGISTEREDFORUSER = "cmregisteredforuser";
        String CMREGISTEREDTS = "cmregisteredts";
        String CMREGISTERID = "cmregisterid";
        String COGNOME = "cognome";
        String DISABLEINCREMENTALSEARCH = "disableincrementalsearch";
        String DISTANCEBEACONDEVICE1METERRSSI = "distancebeacondevice1meterrssi";
        String DISTANCEBEACONDEVICESPECS = "distancebeacondevicespecs";
        String DISTANCEBEACONENABLED = "distancebeaconenabled";
        String DISTANCEBEACONMAJOR = "distancebeaconmajor";
        String DISTANCEBEACONMINOR = "distancebeaconminor";
        String DISTANCEBEACONRANGEMETERSALARM = "distancebeaconrangemetersalarm";
        String DISTANCEBEACONSENSIBILITY = "distancebeaconsensibility";
        String DISTANCEBEACONUUID = "distancebeaconuuid";
        String EMAIL = "email";
        String ENABLEBEACONS = "enablebeacons";
        String ENABLEBEACONSBACKGROUND = "enablebeaconsbackground";
        String EVENTBEACONENABLED = "eventbeaconenabled";
        String EVENTBEACONREGIONMAJOR = "eventbeaconregionmajor";
        String EVENTBEACONREGIONMINOR = "eventbeaconregionminor";
        String EVENTBEACONREGIONUUID = "eventbeaconregionuuid";
        String GOAL_PAYMENTSSTRIPEPUBLICKEY = "goal_paymentsstripepublickey";
        String GOAL_PAYMENTSURL = "goal_paymentsurl";
        String GUICUSTOMABORTAPPMESSAGE = "guicustomabortappmessage";
        String GUICUSTOMACCENTCOLOR = "guicustomaccentcolor";
        String GUICUSTOMACTIONBARCOLOR = "guicustomactionbarcolor";
        String GUICUSTOMACTIONBARTITLE = "guicustomactionbartitle";
        String GUICUSTOMAPPBARBACKGROUNDCOLOR = "guicustomappbarbackgroundcolor";
        String GUICUSTOMAPPBARPOSITION = "guicustomappbarposition";
        String GUICUSTOMAPPBARSELECTEDICONCOLOR = "guicustomappbarselectediconcolor";
        String GUICUSTOMAPPBARUNSELECTEDICONCOLOR = "guicustomappbarunselectediconcolor";
        String GUICUSTOMAPPICONSIZE = "guicustomappiconsize";
        String GUICUSTOMDARKACTIONBARICON = "guicustomdarkactionbaricon";
        String GUICUSTOMDASHBOARDCOLUMNCOUNTLANDSCAPE = "guicustomdashboardcolumncountlandscape";
        String GUICUSTOMDASHBOARDCOLUMNCOUNTPORTRAIT = "guicustomdashboardcolumncountportrait";
        String GUICUSTOMDASHBOARDHEADERIMAGE = "guicustomdashboardheaderimage";
        String GUICUSTOMDASHBOARDTHEME = "guicustomdashboardtheme";
        String GUICUSTOMDISPLAYALWAYSON = "guicustomdisplayalwayson";
        /**
         * App.startup fills this from the build's value when it is empty.
         */
        String GUICUSTOMENABLEAPPBAR = "guicustomenableappbar";
        String GUICUSTOMEXITMESSAGE = "guicustomexitmessage";
        String GUICUSTOMFORCEFIRSTIDQ = "guicustomforcefirstidq";
        String GUICUSTOMFORCEHIDELOGOUTMENU = "guicustomforcehidelogoutmenu";
        String GUICUSTOMICONLOGOIMAGE = "guicustomiconlogoimage";
        String GUICUSTOMLOOKUPTHUMBSIZE = "guicustomlookupthumbsize";
        String GUICUSTOMSEPARATORBARCOLOR = "guicustomseparatorbarcolor";
        String GUICUSTOMSHOWCOLLECTIONSAVEDMESSAGE = "guicustomshowcollectionsavedmessage";
        String GUICUSTOMSHOWEXITMESSAGE = "guicustomshowexitmessage";
        String GUICUSTOMSHOWSYNCREPORT = "guicustomshowsyncreport";
        String GUICUSTOMSPLASHIMAGE = "guicustomsplashimage";
        String GUICUSTOMSUMMARYTITLEBACKGROUNDCOLOR = "guicustomsummarytitlebackgroundcolor";
        String GUICUSTOMSUMMARYTITLEBORDERCOLOR = "guicustomsummarytitlebordercolor";
        String GUICUSTOMSUMMARYTITLETEXTCOLOR = "guicustomsummarytitletextcolor";
        String GUICUSTOMSYNCREPORTLBLDATASENT = "guicustomsyncreportlbldatasent";
        String GUICUSTOMSYNCREPORTLBLDATATOSEND = "guicustomsyncreportlbldatatosend";
        String GUICUSTOMSYNCREPORTLBLFILESENT = "guicustomsyncreportlblfilesent";
        String GUICUSTOMSYNCREPORTLBLFILETOSEND = "guicustomsyncreportlblfiletosend";
        String GUICUSTOMTOOLBARFOREGROUNDCOLOR = "guicustomtoolbarforegroundcolor";
        String GUIREMEMBERLASTUSERATLOGIN = "guirememberlastuseratlogin";
        String HIDEINTRO = "hideintro";
        String INTERNALBARCODETYPE = "internalbarcodetype";
        String INTERVIEWTIMEOUT = "interviewtimeout";
        String IPINFO = "ipinfo";
        String IPINFOURL = "ipinfourl";
        String KDCBTADDRESS = "kdcbtaddress";
        String LANDBDEBUGPORT = "landbdebugport";
        String LANGAPPS = "langapps";
        String LASTDEVICELANG = "lastdevicelang";
        String LASTLOGINTS = "lastlogints";
        String LASTQUESTIONNAIRE = "lastquestionnaire";
        String LASTSYNCDATEDONE = "lastsyncdatedone";
        String LASTSYNCDATETIME = "lastsyncdatetime";
        String LASTSYNCDONE = "lastsyncdone";
        String LATESTAPPBARIDQSELECTED = "latestappbaridqselected";
        String LOCATIONBEACONDEVICE1METERRSSI = "locationbeacondevice1meterrssi";
        String LOCATIONBEACONENABLED = "locationbeaconenabled";
        String LOCATIONBEACONEVICESPECS = "locationbeaconevicespecs";
        String LOCATIONBEACONMAJOR = "locationbeaconmajor";
        String LOCATIONBEACONRANGEMETERS = "locationbeaconrangemeters";
        String LOCATIONBEACONUUID = "locationbeaconuuid";
        String LOCLASTPOSITIONVALIDSEC = "loclastpositionvalidsec";
        String LOCMODE = "locmode";
        String LOCTYPE = "loctype";
        String LOGINMETHOD = "loginmethod";
        String LOGINREMEMBERME = "loginrememberme";
        String LOGINSESSIONLOGGED = "loginsessionlogged";
        String LOGINSESSIONTIMEOUTMS = "loginsessiontimeoutms";
        String LOGINTYPE = "logintype";
        String MEDIACAPTUREURISPECS = "mediacaptureurispecs";
        /** The metrics service base URL (MetricsUploader); empty means the built-in address */
        String METRICSBASEURL = "metricsbaseurl";
        String MINFREESPACETOSYNC = "minfreespacetosync";
        String NAMIRIALPROMOCODEFROMSTRING = "namirialpromocodefromstring";
        String NOME = "nome";
        String NOTIFICATIONAPPBARIDQREQUIRED = "notificationappbaridqrequired";
        String PRINTERID = "printerid";
        String PRINTERTYPE = "printertype";
        String PROFILEPHOTO = "profilephoto";
        String RECOVERPASSWORDCOUNT = "recoverpasswordcount";
        /** The redirect service base URL (SyncClient); empty means the built-in address */
        String REDIRECTBASEURL = "redirectbaseurl";
        String REMOTELOGENABLED = "remotelogenabled";
        String REMOTELOGIN = "remotelogin";
        String REQUESTSAVEINTERVIEWCONFIRM = "requestsaveinterviewconfirm";
        String SERVERAREA = "serverarea";
        String SERVERIDAGENTE = "serveridagente";
        String SERVERLASTUPDATED = "serverlastupdated";
        String SERVERLLUSER = "serverlluser";
        String SERVERPWD = "serverpwd";
        String SERVERURL = "serverurl";
        String SERVERUSER = "serveruser";
        /** The SMS service end point (GoalServiceSendSms); empty means BuildConfig.SMS_SERVICE_END_POINT */
        String SMSSERVICEENDPOINT = "smsserviceendpoint";
        String SYNCCOUNT = "synccount";
        String SYNCONRESUME = "synconresume";
        String SYNCONRESUMEBACKGROUND = "synconresumebackground";
        String SYNCTYPE = "synctype";
        String SYNCUSAGEDATA = "syncusagedata";
        String USERPROFILEEXTRA = "userprofileextra";
        String USERPROFILETOSYNC = "userprofiletosync";
    }

    /**
     * Created on the first getInstance. The constructor reads the table, so with no open database
     * the read fails, is logged and the map starts empty.
     */
    private static AppConfig instance = null;

    /**
     * Replaced as a whole by reload or changed key by key by setValue. Every read and write holds
     * this object's lock.
     */
    private final Map<String, String> mValues = new HashMap<>();

    /** Keys changed since the last notifyChange */
    private final TreeSet<String> mChangedKeys = new TreeSet<>();

    private AppConfig() {
        reload();
    }

    /**
     * Synchronized on the class so two first callers cannot both build an instance.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * Reads every value of the config table again; keys whose value changed are reported by the
     * next notifyChange.
     */
    public synchronized void reload() {
        Map<String, String> values = new HashMap<>();
        try {
            // The table is read into a fresh map first. On any error, including a database that is
            // not open, the method returns before touching mValues or mChangedKeys, and the
            // previous values stay.
            List<Config> list = AppDb.getInstance().getDAOFactory().getDAOConfig().getRecord();
            for (Config config : list) {
                // When the table holds a key twice, the row read last wins.
                values.put(config.getKey(), config.getValue());
            }
        } catch (Exception e) {
            Logger.e(TAG, "reload", e);
            return;
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Values are compared after trimming, so a change in surrounding spaces alone is not
            // reported; "1 " replacing "1" is not a change, while "1" replacing "0" is.
            if (!StringUtils.trim(entry.getValue()).equals(StringUtils.trim(mValues.get(entry.getKey())))) {
                mChangedKeys.add(entry.getKey());
            }
        }
        // Keys no longer in the table count as changed too. After the swap below they read as
        // missing.
        for (String key : mValues.keySet()) {
            if (!values.containsKey(key)) {
                mChangedKeys.add(key);
            }
        }
        // Clear and putAll happen under the lock, so no getter sees a half-filled map.
        mValues.clear();
        mValues.putAll(values);
    }

    /**
     * Posts a ChangedAppConfigEvent on the event bus. Its category holds the changed keys, upper
     * case and comma separated (e.g. "ALARMBEACONENABLED,ALARMBEACONMAJOR"), so a listener can
     * tell whether its settings are among them.
     */
    public void notifyChange() {
        // The keys are taken and cleared under the lock, but the post happens outside it, so
        // subscribers run without this lock held.
        String category;
        synchronized (this) {
            // With no changed keys the category is "" and the event is still posted.
            category = String.join(",", mChangedKeys).toUpperCase();
            mChangedKeys.clear();
        }
        EventBus.getDefault().post(new ChangedAppConfigEvent(category));
    }

    public synchronized String getStringValue(String key) {
        String value = mValues.get(key);
        // A key stored with a null value also reads as "".
        return value != null ? value : "";
    }

    public int getIntValue(String key) {
        return getIntValue(key, 0);
    }

    /**
     * The default is returned when the key is missing or its value is not a number.
     */
    public synchronized int getIntValue(String key, int defaultValue) {
        // With the value "12" the result is 12. A missing key returns defaultValue without calling
        // NumberUtils.
        return mValues.containsKey(key) ? NumberUtils.convertStringToInteger(mValues.get(key), defaultValue) : defaultValue;
    }

    public synchronized long getLongValue(String key) {
        return NumberUtils.convertStringToLong(mValues.get(key), 0L);
    }

    public synchronized double getDoubleValue(String key) {
        return NumberUtils.convertStringToDouble(mValues.get(key), 0d);
    }

    public synchronized boolean getBooleanValue(String key) {
        // Trimmed before comparing, so " 1 " reads as true. "yes", "2" and a missing key read as
        // false.
        String value = StringUtils.trim(mValues.get(key));
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    /**
     * The device id the server knows this device by.
     */
    public String getDeviceId() {
        // Delegates to App, so App must already have been created.
        return App.getInstance().getDeviceId_2();
    }

    /**
     * Stores the value in memory and in the config table. A table write error is logged; the
     * value then lasts until the next reload.
     */
    public synchronized void setValue(String key, String value) {
        // null is stored as "". A change is recorded by exact comparison, without the trimming
        // reload uses. Setting null on a missing key records a change, because the map held null.
        // Setting null over "" records none.
        String newValue = value != null ? value : "";
        if (!newValue.equals(mValues.get(key))) {
            mChangedKeys.add(key);
        }
        // Memory is updated even when the table write below fails.
        mValues.put(key, newValue);
        try {
            AppDb.getInstance().getDAOFactory().getDAOConfig().massiveInsertOrReplaceRecord(new Config(key, newValue), false);
        } catch (Exception e) {
            Logger.e(TAG, "setValue " + key, e);
        }
    }

    public void setValue(String key, int value) {
        setValue(key, String.valueOf(value));
    }

    public void setValue(String key, long value) {
        setValue(key, String.valueOf(value));
    }

    public void setValue(String key, double value) {
        // String.valueOf writes a double such as 1 as "1.0".
        setValue(key, String.valueOf(value));
    }

    public void setValue(String key, boolean value) {
        setValue(key, value ? "1" : "0");
    }
}
