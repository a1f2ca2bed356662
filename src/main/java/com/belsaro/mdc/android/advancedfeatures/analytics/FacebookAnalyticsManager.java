/*
 * Lazily created singleton that forwards custom events to the Facebook AppEventsLogger, but only
 * when the facebook_app_id string resource is non-blank after trimming. Both logEvent overloads
 * trim the message and send it under the "fb_description" key in a Bundle. The one-argument form
 * always uses the fixed CUSTOM_EVENT name. If setup fails or no id is set, every log call returns
 * at once, and any exception is logged rather than thrown.
 */
package com.belsaro.mdc.android.advancedfeatures.analytics;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;

public class FacebookAnalyticsManager {

    private static FacebookAnalyticsManager instance = null;
    private AppEventsLogger mFacebookLoggers;
    /**
     * True only after the constructor created the logger, so each logEvent checks it before
     * touching mFacebookLoggers, which is otherwise null.
     */
    private boolean mInit = false;

    // Maximum length of a custom event name
    private static final int FB_EVENT_NAME_MAX_LENGTH = 40;
    private static final String FB_EVENT_MDC_CUSTOM = "CUSTOM_EVENT";

    private FacebookAnalyticsManager() {
        try {
            String appId = StringUtils.trim(App.getInstance().getString(R.string.facebook_app_id));
            // A blank id leaves mInit false, which turns both logEvent methods into no-ops for the
            // life of the singleton.
            if(!appId.isEmpty()) {
                mFacebookLoggers = AppEventsLogger.newLogger(App.getInstance());
                mInit = true;
            }
        } catch(Exception e) {
            Logger.d("FacebookAnalyticsManager not initialized");
        }
    }

    public static FacebookAnalyticsManager getInstance() {
        // The instance is built on the first call, so the app id is read once and later resource
        // changes are not seen.
        if(instance == null) instance = new FacebookAnalyticsManager();
        return instance;
    }

    public void logEvent(String msg) {
        if(!mInit)
            return;

        try {
            Bundle b = new Bundle();
            b.putString("fb_description", StringUtils.trim(msg));
            // Every message logged by this overload is reported under the same event name and is
            // told apart only by its description parameter.
            mFacebookLoggers.logEvent(FB_EVENT_MDC_CUSTOM, b);

        } catch (Exception e) {
            Logger.e(e);
        }
    }

    public void logEvent(String customEventName, String msg) {
        if(!mInit)
            return;

        try {
            customEventName = StringUtils.trim(customEventName);
            if(customEventName.length() > FB_EVENT_NAME_MAX_LENGTH || customEventName.startsWith(" ") || customEventName.startsWith("-")) {
                ;
            }

            Bundle b = new Bundle();
            b.putString("fb_description", StringUtils.trim(msg));
            mFacebookLoggers.logEvent(customEventName, b);

        } catch (Exception e) {
            Logger.e(e);
        }
    }

}
