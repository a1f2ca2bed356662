/*
 * Runs Runnables on three dedicated looper threads or on the Android main looper, creating all of
 * them together on the first call of any post or check method. Each post goes through
 * LooperExecutor.post, so work submitted from its own target thread runs at once rather than being
 * queued. shutdown() quits them and clears instance and initialized, so the next call builds a
 * fresh set.
 */
package com.quadarix.mapssdk;

import android.os.Looper;

// Instance created lazily on first use
class AsyncExecutor {

    /**
     * Created on first use by any method except shutdown(). The three named threads
     * live until shutdown().
     */
    private static LooperExecutor networkThread;
    private static LooperExecutor locationThread;
    private static LooperExecutor mainThread;
    private static LooperExecutor uiThread;
    private static LooperExecutor overrideThread;
    private static AsyncExecutor  instance;
    private static boolean        initialized;

    static final String LOG_TAG = "aw";

    private AsyncExecutor() {
        networkThread  = new LooperExecutor("MISDKNetworkThread");
        mainThread     = new LooperExecutor("MISDKMainThread");
        locationThread = new LooperExecutor("MISDKLocationServiceThread");
        // Wraps the main looper instead of starting a thread, so its threadId stays 0 and quitting
        // it does not stop the main looper.
        uiThread       = new LooperExecutor(Looper.getMainLooper());

        // Set last, after all executors exist; the post methods read it without the lock and fall
        // back to getInstance, whose synchronized block lets only one racing caller run this
        // constructor.
        initialized = true;
    }

    static AsyncExecutor getInstance () {
        synchronized(AsyncExecutor.class) {
            if(instance == null) {
                instance = new AsyncExecutor();
            }
            return instance;
        }
    }

    static void postNetwork(Runnable runnable) {
        if (!initialized){
            getInstance();
        }
        networkThread.post(runnable);
    }

    static void postLocation(Runnable runnable) {
        if (!initialized){
            getInstance();
        }
        locationThread.post(runnable);
    }

    static void postMain(Runnable runnable) {
        if (!initialized){
            getInstance();
        }
        mainThread.post(runnable);
    }

    static void postUi(Runnable runnable) {
        // Like the other post methods this calls getInstance() first, so uiThread exists before
        // it is used.
        if (!initialized){
            getInstance();
        }
        if (overrideThread != null) {
            overrideThread.post(runnable);
        }
        else {
            uiThread.post(runnable);
        }
    }

    static boolean isLocationThread() {
        if (!initialized){
            getInstance();
        }

        // Compares against the id of the location HandlerThread, recorded when its LooperExecutor
        // was built.
        return Thread.currentThread().getId() == locationThread.threadId;
    }

    static boolean isMainThread() {
        if (!initialized){
            getInstance();
        }
        // uiThread's looper is the main looper, so this is true whenever the caller is on the
        // Android main thread.
        return uiThread.isCurrentThread() || overrideThread != null && overrideThread.isCurrentThread();
    }

    // Names the callers use for the methods above
    static void execute(Runnable runnable) { postNetwork(runnable); }
    static void runInBackground(Runnable runnable) { postMain(runnable); }
    static void runOnWorkerThread(Runnable runnable) { postLocation(runnable); }
    static void runOnMainThread(Runnable runnable) { postUi(runnable); }
    static void runOnUiThread(Runnable runnable) { postUi(runnable); }
    static boolean isOnMainThread() { return isMainThread(); }
    static boolean isOnUiThread() { return isMainThread(); }
    /**
     * Quits only the location thread and leaves initialized set, so the other executors keep
     * running.
     */
    static void stopWorker() { if (initialized) locationThread.quit(); }

    static Thread newThread(Runnable runnable) {
        return new Thread(runnable);
    }

    static void shutdown() {
        if (!initialized) {
            return;
        }
        networkThread.quit();
        locationThread.quit();
        mainThread.quit();
        uiThread.quit();
        if (overrideThread != null) {
            overrideThread.quit();
        }
        instance = null;
        initialized = false;
    }
}
