/*
 * Routes JavaScript log output for the current questionnaire. The constructor reads the
 * questionnaire id and its JS debug flag, then picks local and remote log levels for that id from
 * two JSON config entries. The println methods write every message to Logger and copy it into the
 * in-app JS log view when the debug view is on; the variant with a level also checks it against
 * those thresholds. The two levels are static, so all instances share them and the static getters
 * read them.
 */
package com.belsaro.mdc.android.script.js;

import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.event.JSMEventListener;
import com.belsaro.mdc.android.script.model.AppLogLevel;

public class JSMLog extends AJSM {


    /**
     * Static and never reset in the constructor, so when the config has no entry for the current
     * questionnaire, the value set by an earlier instance stays in force, or 0 if none was set.
     */
    private static int APP_LOCAL_LOG_LEVEL;
    private static int APP_REMOTE_LOG_LEVEL;
    private int mIdq = 0;
    private boolean mLocalDebugViewEnabled = false;


    public JSMLog(final JSEvaluator jsEvaluator, final FrmMdcApp frmMdcApp, final JSMEventListener listener) {
        super(jsEvaluator, frmMdcApp, listener);

        // Any failure while reading the questionnaire, such as a missing current questionnaire, is
        // ignored and leaves mIdq at 0 and the debug view off.
        try {


            // Get instance
            AppDataCollection appDataCollection = AppDataCollection.getInstance();
            AppConfig appConfig = AppConfig.getInstance();


            // Reset values
            mIdq = 0;
            mLocalDebugViewEnabled = false;


            // Get current Idq and local debug view
            mIdq = appDataCollection.getCurrentQuestionnaire().getIdq();
            mLocalDebugViewEnabled = appDataCollection.getCurrentQuestionnaire().getQuestionnaireExt().isJsDebug();


            // Get local and remote log specs
            String applocallogspecs = appConfig.getStringValue("applocallogspecs");
            String appremotelogspecs = appConfig.getStringValue("appremotelogspecs");


            Gson gson = new Gson();


            // Get APP_LOCAL_LOG_LEVEL for this questionnaire
            try {

                // The spec is a JSON array of AppLogLevel entries, and the first entry whose idq
                // matches wins. With entries for idq 7 and 12 and a current idq of 12, the second
                // entry's level is taken. Missing or malformed JSON only writes a debug line.
                AppLogLevel[] appLocalLogLevelArray = gson.fromJson(applocallogspecs, AppLogLevel[].class);
                for (AppLogLevel appLogLevel : appLocalLogLevelArray) {
                    if (appLogLevel.getIdq() == mIdq) {
                        APP_LOCAL_LOG_LEVEL = appLogLevel.getLogLevel();
                        break;
                    }
                }

            } catch (Exception e) {
                Logger.d("Inexistent or unable to read JS local log specs");
            }


            // Get APP_REMOTE_LOG_LEVEL for this questionnaire
            try {

                AppLogLevel[] appRemoteLogLevelArray = gson.fromJson(appremotelogspecs, AppLogLevel[].class);
                for (AppLogLevel appLogLevel : appRemoteLogLevelArray) {
                    if (appLogLevel.getIdq() == mIdq) {
                        APP_REMOTE_LOG_LEVEL = appLogLevel.getLogLevel();
                        break;
                    }
                }

            } catch (Exception e) {
                Logger.d("Inexistent or unable to read JS remote log specs");
            }


        } catch (Exception ignored) {
        }

        Logger.d("JSMLog.init localLogLevel: " + APP_LOCAL_LOG_LEVEL + " remoteLogLevel: " + APP_REMOTE_LOG_LEVEL);

    }



    public boolean isLocalDebugViewEnabled(){
        return mLocalDebugViewEnabled;
    }



    public static int getAppLocalLogLevel(){
        return APP_LOCAL_LOG_LEVEL;
    }



    public static int getAppRemoteLogLevel(){
        return APP_REMOTE_LOG_LEVEL;
    }



    @JavascriptInterface
    public void println(final String msg){
        // Without a level, the message goes to the debug view whenever the view is enabled, with
        // no threshold check.
        if(isLocalDebugViewEnabled()){
            AppDataCollectionScript.getInstance().addJsLogMessage(msg);
        }
        Logger.d("JSM_LOG(" + mIdq + ")", msg);
    }



    @JavascriptInterface
    public void println(int logLevel, final String msg){

        // A message qualifies locally when its level is at or below the threshold, so a threshold
        // of 3 accepts 3 or lower and rejects 4. The remote flag additionally requires
        // Logger.isRemoteLogEnabled() to be false.
        boolean enableLocalLog = (logLevel <= getAppLocalLogLevel());
        boolean enableRemoteLog = (logLevel <= getAppRemoteLogLevel() && !Logger.isRemoteLogEnabled());

        if(isLocalDebugViewEnabled() && enableLocalLog){
            AppDataCollectionScript.getInstance().addJsLogMessage(msg);
        }
        // Logger.d runs for every message regardless of the local threshold; only the remote flag
        // depends on the level.
        Logger.d("JSM_LOG(" + mIdq + ")", msg, enableRemoteLog);
    }



    public static final String getName(){
        return "JSMLog";
    }
}
