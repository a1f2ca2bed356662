// Stand-in for Firebase Crashlytics: the served versions (18.4.3, 19.3.0) need firebase-common 20.3+ and
// firebase-sessions, beyond the Firebase closure the build pins. Only the members Logger calls; the custom keys are
// kept in memory and sent nowhere.
package com.google.firebase.crashlytics;

import java.util.HashMap;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> mCustomKeys = new HashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCustomKey(String key, String value) {
        mCustomKeys.put(key, value);
    }
}
