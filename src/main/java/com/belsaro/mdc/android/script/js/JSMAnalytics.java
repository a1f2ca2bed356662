/*
 * Lets page scripts send analytics through the JavaScript bridge. Each exposed method forwards to
 * either the FacebookAnalyticsManager or the GoogleAnalytics singleton. gaLogEvent first turns its
 * JSON parameter string into a Map with Gson. In the try-wrapped methods, failures are written
 * both to the script log and to Logger instead of reaching the script.
 */
package com.belsaro.mdc.android.script.js;

import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.belsaro.mdc.android.advancedfeatures.analytics.FacebookAnalyticsManager;
import com.belsaro.mdc.android.advancedfeatures.analytics.GoogleAnalytics;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.event.JSMEventListener;

import java.util.Map;

@SuppressWarnings(value = { "unused" })
public class JSMAnalytics extends AJSM {


	public JSMAnalytics(JSEvaluator jsEvaluator, FrmMdcApp frmMdcApp, JSMEventListener listener) {
		super(jsEvaluator, frmMdcApp, listener);
	};


    @JavascriptInterface
	public void fbLogEvent(String action) {
		FacebookAnalyticsManager.getInstance().logEvent(action);
	}


    @JavascriptInterface
	public void fbLogEvent(String action, String valueToSum) {
		// The two-argument logEvent receives valueToSum as its first argument and action as its
		// second.
		FacebookAnalyticsManager.getInstance().logEvent(valueToSum, action);
	}


    @JavascriptInterface
    public void gaLogEvent(String eventName, String strMapParams) {
        Logger.d("Firebase Analytics - gaLogEvent");
        try {
            Gson gson = new Gson();
            // strMapParams must be a JSON object such as {"level":3}; parsed into a raw Map, Gson
            // turns such numbers into Double. Malformed JSON throws and lands in the catch below.
            Map map = gson.fromJson(strMapParams, Map.class);
            GoogleAnalytics.getInstance().logEvent(eventName, map);
        } catch (Exception e) {
            printJsExceprion(getName(), "gaLogEvent(String eventType, String jsonMapParams)", e);
            Logger.e(e);
        }
    }


    @JavascriptInterface
    public void gaSetCurrentScreen(String screenName) {
        Logger.d("Firebase Analytics - gaSetCurrentScreen");
        // Passes the hosting activity, which is null if the manager was built without one.
        GoogleAnalytics.getInstance().setCurrentScreen( getFrmMdcApp(), screenName);
    }


    @JavascriptInterface
    public void  gaSetUserId(String userId) {
        Logger.d("Firebase Analytics - gaSetUserId");
        try {
            GoogleAnalytics.getInstance().setUserId(userId);
        } catch (Exception e) {
            printJsExceprion(getName(), "gaSetUserId(String userId)", e);
            Logger.e(e);
        }
    }


    @JavascriptInterface
    public void gaSetUserProperty(String name, String value) {
        Logger.d("Firebase Analytics - gaSetUserProperty");
        try {
            GoogleAnalytics.getInstance().setUserProperty(name, value);
        } catch (Exception e) {
            printJsExceprion(getName(), "gaSetUserProperty(String name, String value)", e);
            Logger.e(e);
        }
    }


    // Used as the class label in script log messages.
    public final static String getName() {
		return "JSMAnalytics";
	}
}
