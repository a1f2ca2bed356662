package com.belsaro.mdc.android.app.callback.datacollection;

/**
 * Listener of a running data collection.
 */
public interface AppDataCollectionCallback {

    /**
     * The data collection ran past its time limit.
     */
    void onDataCollectionTimeout();
}
