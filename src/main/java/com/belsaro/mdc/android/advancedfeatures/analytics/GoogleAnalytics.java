/*
 * Singleton wrapper around FirebaseAnalytics, obtained once with the application instance as its
 * context. Each method passes straight through to that instance, and logEvent first copies a map
 * of parameters into a Bundle.
 */
package com.belsaro.mdc.android.advancedfeatures.analytics;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belsaro.mdc.android.app.App;

import java.io.Serializable;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics instance = null;
    private FirebaseAnalytics mFirebaseAnalytics;

    private GoogleAnalytics() {
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(App.getInstance());
    }

    public static GoogleAnalytics getInstance() {
        if(instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public void logEvent(final String eventType, final Map<String, Serializable> data) {
        Bundle bundle = new Bundle();
        // A null map still logs the event, with an empty Bundle.
        if(data != null) {
            for (String key : data.keySet()) {
                // Each value goes in as a Serializable, so any Serializable value type in the map
                // is accepted.
                bundle.putSerializable(key, data.get(key));
            }
        }
        mFirebaseAnalytics.logEvent(eventType, bundle);
    }

    public void setUserId(String userId) {
        mFirebaseAnalytics.setUserId(userId);
    }

    public void setUserProperty(String key, String value) {
        mFirebaseAnalytics.setUserProperty(key, value);
    }

    public void setCurrentScreen(Activity activity, String screenName) {
        // The null screen class override makes Firebase use the activity's own class name.
        mFirebaseAnalytics.setCurrentScreen(activity, screenName, null);
    }

}
