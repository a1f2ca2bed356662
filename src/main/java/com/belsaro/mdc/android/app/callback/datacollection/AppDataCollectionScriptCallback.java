package com.belsaro.mdc.android.app.callback.datacollection;

/**
 * Listener of the app script start.
 */
public interface AppDataCollectionScriptCallback {

    /**
     * The script page is loaded and its functions can be called.
     */
    void onReady();
}
