/*
 * Reads and writes the app language and the last recorded device language, kept in AppConfig under
 * "langapps" and "lastdevicelang", through a lazily created shared instance. getLang returns the
 * stored code, or the device's upper-cased language when the stored value is empty, "DEVICE" or
 * "AUTO"; isOverrideDefaultLang is true exactly when none of those three apply. Both setters trim
 * their input and write only when it is non-empty and differs ignoring case, returning whether a
 * write took place.
 */
package com.belsaro.mdc.android.app;

import android.util.Log;

import com.belsaro.android.lib.util.StringUtils;

import java.util.Locale;

/**
 * Application language
 * By default, the application language depends on the <b>App config</b> setting.
 *
 * If the setting is <i>DEVICE</i> or <i>AUTO</i> the setting is based on device language.
 * Otherwise the applications language is fix.
 *
 */
public class AppLang {

    private static final String TAG = "APP_LANG";
    private static AppLang instance;

    private AppLang(){
        // Do nothing
    }

    public static AppLang getInstance(){
        if(instance == null){
            instance = new AppLang();
        }
        return instance;
    }

    public boolean isOverrideDefaultLang(){
        String mLang = AppConfig.getInstance().getStringValue("langapps");
        return (!mLang.isEmpty() && !mLang.equalsIgnoreCase("DEVICE") && !mLang.equalsIgnoreCase("AUTO"));

    }
    public String getLang(){
        String mLang = AppConfig.getInstance().getStringValue("langapps");

        if(mLang.isEmpty() || mLang.equalsIgnoreCase("DEVICE") || mLang.equalsIgnoreCase("AUTO")){
            // For a device language "it" this returns "IT".
            mLang = StringUtils.trim(Locale.getDefault().getLanguage()).toUpperCase();
        }

        Log.d(TAG, "getLang " + mLang);
        return mLang;
    }

    public boolean setLang(String lang){
        Log.d(TAG, "setLang " + lang);
        boolean hasChanged = false;
        lang = StringUtils.trim(lang);
        String currentLang = AppConfig.getInstance().getStringValue("langapps");

        // With "EN" stored, setLang(" en ") writes nothing and returns false, since the comparison
        // ignores case.
        if(!lang.isEmpty() && !lang.equalsIgnoreCase(currentLang)){
            AppConfig.getInstance().setValue("langapps", lang);
            hasChanged = true;
        }

        return hasChanged;
    }

    public String getLastLang(){
        return AppConfig.getInstance().getStringValue("lastdevicelang");
    }

    public boolean setLastLang(String lang){
        boolean hasChanged = false;
        lang = StringUtils.trim(lang);
        String lastLang = AppConfig.getInstance().getStringValue("lastdevicelang");

        // Same rule as setLang, applied to the "lastdevicelang" key.
        if(!lang.isEmpty() && !lang.equalsIgnoreCase(lastLang)){
            AppConfig.getInstance().setValue("lastdevicelang", lang);
            hasChanged = true;
        }

        return hasChanged;
    }
}
