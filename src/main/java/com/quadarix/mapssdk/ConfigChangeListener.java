package com.quadarix.mapssdk;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

/**
 * Forwards configuration changes to the QuadaRix instance; the memory callbacks do nothing.
 */
class ConfigChangeListener implements ComponentCallbacks2 {

    static final String LOG_TAG = "bg";

    public ConfigChangeListener() {}

    @Override
    public void onConfigurationChanged(Configuration configuration) {

        QuadaRix.getInstance().applyConfiguration(configuration);
    }

    @Override
    public void onLowMemory() {

        // NOP, required by ComponentCallbacks2
    }

    @Override
    public void onTrimMemory(int i) {

        // NOP, required by ComponentCallbacks2
    }
}
