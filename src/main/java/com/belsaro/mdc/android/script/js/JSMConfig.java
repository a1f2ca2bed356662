/*
 * Exposes configuration and user-profile calls to page scripts as @JavascriptInterface methods.
 * The setters write integer or string values into the shared AppConfig singleton. getLoggedUser
 * builds a JSUser from AppLogin, AppLang, the device locale and the cached MdcHttpSession, and
 * returns it as pretty-printed JSON. setUserProfile parses a JSUserUpdate, stores its fields in
 * AppLogin and, for non-guest users, starts a profile update through AppSyncProcess. setLang does
 * no work of its own: it passes the language to the registered JSMEventListener as an event.
 */
package com.belsaro.mdc.android.script.js;

import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppLang;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppSyncProcess;
import com.belsaro.mdc.android.app.callback.syncprocess.UpdateUserProfileCallback;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.network.client.MdcHttpSession;
import com.belsaro.mdc.android.network.client.MdcHttpSessionCache;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.event.JSMEventID;
import com.belsaro.mdc.android.script.event.JSMEventListener;
import com.belsaro.mdc.android.script.model.JSUser;
import com.belsaro.mdc.android.script.model.JSUserUpdate;

import java.util.Locale;

public class JSMConfig extends AJSM implements AppConfig.ParamsKeys {

    public JSMConfig(JSEvaluator jsEvaluator, FrmMdcApp activity, JSMEventListener jsmEventListener) {
        super(jsEvaluator, activity, jsmEventListener);
    }


    // Api javascript
    @JavascriptInterface
    public void setSyncType(int syncType){
        // The integer is stored under "synctype" exactly as the script passes it; no range check
        // is made here.
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setValue("synctype", syncType);
    };


    /**
     * Works like setSyncType but writes the "logintype" key, again without validating the value.
     */
    @JavascriptInterface
    public void setLoginType(int loginType){
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setValue("logintype", loginType);
    };

    /**
     * Only MLKIT or ZXING is accepted, in any letter case, and the upper-case form is stored. For
     * example "zxing" stores "ZXING", while "zbar" or null leaves the stored value untouched.
     */
    @JavascriptInterface
    public void setBarcodeLibrary(String library){
        AppConfig appConfig = AppConfig.getInstance();
        if ("MLKIT".equalsIgnoreCase(library)) {
            appConfig.setValue("barcodelibrary", "MLKIT");
        } else
        if ("ZXING".equalsIgnoreCase(library)) {
            appConfig.setValue("barcodelibrary", "ZXING");
        }
    };

    /**
     * Collects the user snapshot for scripts. If the locale lookup fails, language and country
     * stay empty strings. If no session is cached, the access and id tokens are empty strings
     * rather than null.
     */
    @JavascriptInterface
    public String getLoggedUser() {
        String json = "";

        AppLogin appLogin = AppLogin.getInstance();
        AppLogin.UserParams userParams = appLogin.getUserParams();
        MdcHttpSession mdcHttpSession = MdcHttpSessionCache.getSession();

        String serverUser = userParams.getServerUser();
        String userId = userParams.getUserId();
        String name = userParams.getName();
        String surname = userParams.getSurname();
        String email = userParams.getEmail();
        String profilePhoto = userParams.getProfilePhotoB64();
        String profileExtra = userParams.getProfileExtra();
        String profileLang = AppLang.getInstance().getLang();

        String iso3Language = "";
        String iso3Country = "";
        try {
            // Any exception from the resources lookup is only logged, so the rest of the user data
            // is still returned.
            Locale locale = App.getInstance().getResources().getConfiguration().locale;
            iso3Language = locale.getLanguage();
            iso3Country = locale.getCountry();
        } catch (Exception e) {
            Logger.e(e);
        }

        String accessToken = "";
        String idToken = "";
        if (mdcHttpSession != null) {
            accessToken = mdcHttpSession.getAccessToken();
            idToken = mdcHttpSession.getIdToken();
        }

        JSUser jsUser = new JSUser(serverUser, userId, name, surname, email,
                profilePhoto, profileExtra, profileLang, iso3Language, iso3Country,
                accessToken, idToken);

        json = new GsonBuilder().setPrettyPrinting().create().toJson(jsUser);

        return json;
    }


    /**
     * Returns whatever string AppConfig holds under "ipinfo", without parsing it.
     */
    @JavascriptInterface
    public String getIpInfo() {
        String result = AppConfig.getInstance().getStringValue("ipinfo");
        return result;
    }

    /**
     * Writes the local AppLogin fields first; the server update runs only for non-guest logins.
     * The callback ignores both success and failure, so the script never learns the outcome. A
     * null or empty payload makes Gson return null, so nothing changes. Malformed JSON is reported
     * through printJsExceprion.
     */
    @JavascriptInterface
    public void setUserProfile(String jsonJSUserUpdate) {
        try {
            Gson GSON = new GsonBuilder().setPrettyPrinting().create();

            JSUserUpdate update = GSON.fromJson(jsonJSUserUpdate, JSUserUpdate.class);

            if (update != null) {
                String name = update.getName();
                String surname = update.getSurname();
                String photo = update.getUserProfilePhoto();
                String extra = update.getUserProfileExtra();

                AppLogin appLogin = AppLogin.getInstance();
                appLogin.setUserParamsExtName(name);
                appLogin.setUserParamsExtSurname(surname);
                appLogin.setUserParamsExtPhoto(photo);
                appLogin.setUserParamsExtExtra(extra);

                if (!appLogin.isGuest()) {
                    UpdateUserProfileCallback updateUserProfileCallback = new UpdateUserProfileCallback(){
                        @Override
                        public void onSuccess() {
                            // Do nothing
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            // Do nothing
                        }
                    };

                    AppSyncProcess.getInstance().updateUserProfile(updateUserProfileCallback);
                }
            }

        } catch (Exception e) {
            printJsExceprion(getName(), "setUserProfile(jsonJSUserUpdate)", e);
        }
    }

    /**
     * The language travels as the event payload; the listener decides how it is applied, so
     * nothing is checked here.
     */
    @JavascriptInterface
    public void setLang(String lang) {
        fireJSMEvent(JSMEventID.EVENT_ID_JSMCONFIG_SET_LANG, null, lang);
    }



    /**
     * Module name passed to the printJs helpers to tag messages from this bridge.
     */
    public final static String getName () { return "JSMConfig"; }
}
