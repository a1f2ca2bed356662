// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger (analytics services get a plain
// stand-in): events are accepted and dropped.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
    }
}
