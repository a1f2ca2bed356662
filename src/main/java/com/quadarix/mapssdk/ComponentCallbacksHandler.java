/*
 * Forwards configuration changes to QuadaRix. onLowMemory is reported as a trim-memory call with
 * level 0.
 */
package com.quadarix.mapssdk;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

/** Passes configuration changes of the application on to QuadaRix. */
final class ComponentCallbacksHandler implements ComponentCallbacks {
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        QuadaRix.onApplicationConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        QuadaRix.onApplicationTrimMemory(0);
    }
}
