/*
 * Builds the outgoing sync text on a new thread: a VERSION=2 line, a LASTUPDATED line taken from
 * the stored 'serverlastupdated' config value, then the callback's getData() text, and passes the
 * result to onSuccess.
 */
package com.belsaro.mdc.android.sync;

import com.belsaro.mdc.android.app.AppConfig;

class OutputWriter {

    private OutputWriterCallback mCallback = null;

    /**
     * Builds the outgoing sync data in a separate thread and passes it to the callback.
     */
    void unloadData(OutputWriterCallback callback) {
        mCallback = callback;
        Thread t = new Thread() {
            @Override
            public void run() {
                String serverLastUpdated = AppConfig.getInstance().getStringValue("serverlastupdated");
                String consolidatedData = "VERSION=2" + "\n";
                consolidatedData += "LASTUPDATED=" + serverLastUpdated + "\n";
                // getData() runs on the worker thread, not on the caller's thread.
                consolidatedData += mCallback.getData();
                mCallback.onSuccess(consolidatedData);
            }
        };
        t.start();
    }

}
