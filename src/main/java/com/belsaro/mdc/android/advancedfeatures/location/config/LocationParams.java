/*
 * Keeps the location settings as a string-to-string map that is saved to a private app file with
 * Java object serialization, behind one lazily created instance. Every set updates the map,
 * rewrites the whole file and raises reloadNeeded. The next get then reads the file back before it
 * looks up the key. reload copies nine location values out of AppConfig into this store, and
 * setMode and setType write to both stores. The typed getters parse the stored strings and clamp
 * or default them.
 */
package com.belsaro.mdc.android.advancedfeatures.location.config;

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

public class LocationParams implements AppConfig.ParamsKeys {

    /**
     * Name of the file in the app's private storage; readConfig and writeConfig both use it.
     */
    private static final String configFileName = "location.config";

    // Static constant
    public static final int  	TYPE_NONE                = 0x00;
    public static final int  	TYPE_ALWAYS              = 0x02;

    /**
     * MODE_FREE is the fallback that getMode passes when it parses the stored mode.
     */
    public static final int    	MODE_FREE                = 100;
    public static final int    	MODE_GPS_ONLY       	 = 101;

    /**
     * The MIN_ values are lower bounds that the getters clamp to. The DEFAULT_ values are fallback
     * arguments passed to the number parser.
     */
    public static final int   MIN_ACCURACY_METERS      = 1;
    public static final int   DEFAULT_ACCURACY_METERS  = 10;
    public static final int   MIN_LOCATION_INTERVAL_SEC     = 10;
    public static final int   MIN_SYNC_DATA_INTERVAL_SEC    = 60;
    public static final int   DEFAULT_VALID_FOR_SEC        = 60;
    public static final int   MIN_METERS_TO_SAVE_RECORDS      = 0;
    public static final int   DEFAULT_MIN_METERS_TO_SAVE_RECORDS     = 10;
    public static final int   DEFAULT_TIMEOUT_DATACOLLECTION_SEC 	   = 10;

    // Static instance
    private static LocationParams instance = null;
    /**
     * True after construction and after every set, so the next get re-reads the file. readConfig
     * sets it back to false.
     */
    private boolean reloadNeeded = false;
    /**
     * readConfig replaces this map with the deserialized one, but only when the file exists.
     */
    private HashMap<String, String> mListOfConfig = null;

    // Constructor private
    private LocationParams() {
        super();
        reloadNeeded = true;
        mListOfConfig = new HashMap<String, String>();
    }

    @SuppressWarnings("unchecked")
    private void readConfig() {
        Logger.d("LocationParams.readConfig");
        FileInputStream fis;
        ObjectInputStream is;
        fis = null;
        try {
            if (App.getInstance().fileExists(configFileName)) {
                fis = App.getInstance().openFileInput(configFileName);
                is = new ObjectInputStream(fis);
                // Unchecked cast: the file must hold the HashMap<String, String> that writeConfig
                // wrote.
                mListOfConfig = (HashMap<String, String>) is.readObject();
            }
        } catch (Exception e) {
            Logger.e(e);
        } finally {
            try {
                fis.close();
            } catch (Exception e) {}
        }

        // Cleared even after a failed read, so the file is not read again until the next set.
        reloadNeeded = false;
    }
    /**
     * Serializes the whole map over the previous file contents. On failure the change stays in
     * memory only, and the error is logged.
     */
    private void writeConfig() {

        Logger.d("LocationParams.writeConfig");

        FileOutputStream fis;
        ObjectOutputStream is;
        fis = null;
        try {
            fis = App.getInstance().openFileOutput(configFileName, Context.MODE_PRIVATE);
            is = new ObjectOutputStream(fis);
            is.writeObject(mListOfConfig);
            fis.flush();
        } catch (Exception e) {
            Logger.e(e);
        } finally {
            try {
                fis.close();
            } catch (Exception e) {}
        }

    }

    /**
     * Puts the value, rewrites the file, then flags a reload. Each call writes the file once, so
     * reload() writes it nine times.
     */
    private void set(String key, String value) {
        Logger.d("LocationParams.set: " + key + "=" + value);
        mListOfConfig.put(key, value);
        writeConfig();
        reloadNeeded = true;
    }
    /**
     * Returns "" when there is no map. Otherwise it returns the trimmed stored value.
     */
    private String get(String key) {
        // Verifico se c'Ã¨ il reolad da attivare
        if (reloadNeeded) {
            readConfig();
        }
        // Preparo il valore
        String rtn = "";
        if (mListOfConfig != null) {
            rtn = StringUtils.trim(mListOfConfig.get(key));
        }

        Logger.d("LocationParams.get: " + key + "=" + rtn);

        return rtn;
    }

    /**
     * The first instance starts with reloadNeeded true, so its first get reads the saved file.
     */
    public static LocationParams getInstance() {
        if (instance == null) {
            instance = new LocationParams();
        }
        return instance;
    }


    // --- SET METHODS -----------------------------------------------------------------------------
    public void reload() {
        // Reads each location value from AppConfig and stores it here as a string through set.
        AppConfig appConf = AppConfig.getInstance();
        // Leggo i valori dal File
        boolean background 			    = appConf.getBooleanValue("locbackground");
        int interval       			    = appConf.getIntValue("locints");
        int syncInterval   			    = appConf.getIntValue("locsyncintervalsec");
        int validFor       			    = appConf.getIntValue("locpositionvalidsec");
        int accurancy                   = appConf.getIntValue("locpositionaccuracymeters");
        int distance       			    = appConf.getIntValue("locmindistance");
        int mode           			    = appConf.getIntValue("locmode");
        boolean showNotification 	    = appConf.getBooleanValue("locshownotification");
        int type                        = appConf.getIntValue("loctype");

        // Setto i campi
        set("locbackground", Boolean.toString(background));
        set("locints", Integer.toString(interval));
        set("locsyncintervalsec", Integer.toString(syncInterval));
        set("locpositionvalidsec", Integer.toString(validFor));
        set("locpositionaccuracymeters", Integer.toString(accurancy));
        set("locmindistance", Integer.toString(distance));
        set("locmode", Integer.toString(mode));
        set("locshownotification", Boolean.toString(showNotification));
        set("loctype", Integer.toString(type));

    }

    public void setMode(int newMode) {
        // Writes AppConfig too, so a later reload() brings back the same mode instead of the old
        // one.
        AppConfig.getInstance().setValue("locmode", newMode);
        set("locmode", Integer.toString(newMode));
    }
    public void setType(int newType) {
        AppConfig.getInstance().setValue("loctype", newType);
        set("loctype", Integer.toString(newType));
    }

    // --- GET METHODS -----------------------------------------------------------------------------
    public boolean getBackground() {
        String sValue = get("locbackground");
        return Boolean.parseBoolean(sValue);
    }
    /**
     * Clamps to the minimum. For example, a stored "5" gives 10 seconds.
     */
    public int getIntervalSec() {

        // Leggo il valore dal File e se l'intervallo e' inferiore a 10 lo forzo a 10 secondi
        int interval = NumberUtils.convertStringToInteger(get("locints"));
        if (interval < MIN_LOCATION_INTERVAL_SEC){
            interval = MIN_LOCATION_INTERVAL_SEC;
        }
        return interval;
    }
    public int getIntervalMillis() {
        // For example, a stored "5" becomes 10 seconds, which is 10000 ms.
        return getIntervalSec()*1000;
    }
    /**
     * Clamps to the minimum. For example, a stored "30" gives 60, and getSyncIntervalMillis then
     * returns 60000.
     */
    public int getSyncIntervalSec() {

        // Leggo il valore dal File e se l'intervallo e' inferiore a 60 lo forzo a 60 secondi
        int interval = NumberUtils.convertStringToInteger(get("locsyncintervalsec"));
        if (interval < MIN_SYNC_DATA_INTERVAL_SEC){
            interval = MIN_SYNC_DATA_INTERVAL_SEC;
        }
        return interval;
    }
    public int getSyncIntervalMillis() {
        return getSyncIntervalSec()*1000;
    }
    public int getPositionValidForSec() {
        // Has no lower bound. Only the fallback argument DEFAULT_VALID_FOR_SEC is passed.
        return NumberUtils.convertStringToInteger(get("locpositionvalidsec"), DEFAULT_VALID_FOR_SEC);
    }
    public int getAccurancyMeters() {
        // Clamps up to 1 m. For example, a stored "0" gives 1.
        int accurancy = NumberUtils.convertStringToInteger(get("locpositionaccuracymeters"), DEFAULT_ACCURACY_METERS);
        if (accurancy < MIN_ACCURACY_METERS) {
            accurancy = MIN_ACCURACY_METERS;
        }
        return accurancy;
    }
    public int getMinDistanceToSaveRecordMeters() {
        // Negative values clamp to 0. For example, "-3" gives 0.
        int distance = NumberUtils.convertStringToInteger(get("locmindistance"), DEFAULT_MIN_METERS_TO_SAVE_RECORDS);
        if (distance < MIN_METERS_TO_SAVE_RECORDS){
            distance = MIN_METERS_TO_SAVE_RECORDS;
        }
        return distance;
    }
    public int getMode() {
        return NumberUtils.convertStringToInteger(get("locmode"), MODE_FREE);
    }
    public boolean getShowNotification() {
        String sValue = get("locshownotification");
        return Boolean.parseBoolean(sValue);
    }
    public int getType() {
        // Passes TYPE_NONE as the fallback argument.
        return NumberUtils.convertStringToInteger(get("loctype"), TYPE_NONE);
    }

    @Override
    public String toString() {
        return "LocationParams{" +
                "mListOfConfig=" + mListOfConfig +
                '}';
    }
}
