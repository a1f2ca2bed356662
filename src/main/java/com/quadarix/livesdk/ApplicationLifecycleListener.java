/*
 * Counts started activities to tell the listener when the app as a whole becomes visible or
 * hidden. Only the start and stop callbacks do anything; the other lifecycle callbacks are empty.
 */
package com.quadarix.livesdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Tells the listener when the app comes to the foreground (an activity started) or leaves it (none left). */
class ApplicationLifecycleListener implements Application.ActivityLifecycleCallbacks {
    interface OnApplicationActiveListener {
        void onApplicationStateChanged(boolean active);
    }

    private final OnApplicationActiveListener listener;
    /**
     * Activities started and not yet stopped; the guard in onActivityStopped keeps it from going
     * negative.
     */
    private int started;

    ApplicationLifecycleListener(OnApplicationActiveListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the 0-to-1 step reports active. When activity B starts before A stops, the count
        // goes 1→2→1 and nothing is reported.
        if (started++ == 0) {
            listener.onApplicationStateChanged(true);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A stop with no matching start, as when the listener is registered after an activity has
        // already started, is ignored, so the count stays at zero.
        if (started > 0 && --started == 0) {
            listener.onApplicationStateChanged(false);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
