/*
 * Holds one process-wide busy flag that callers use to run one operation at a time. ifFreeSetBusy
 * claims the flag atomically when it is free, and release clears it.
 * runOnMainThreadWhenFreeAndSetBusy starts a thread that polls until it can claim the flag, then
 * posts the runnable to the main looper. The flag stays busy until some caller invokes release.
 */
package com.belsaro.mdc.android.app;

import android.os.Looper;

import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MHandler;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AppStatus {
    private static final String LOG_TAG_SUFFIX = "APPSTATUS";
    /**
     * Polling interval in milliseconds for threads waiting to claim the flag.
     */
    private static final int WAITING_FREE_DELAY_MS = 500;
    private static final int RELEASE_DELAY_MS = 0;
    private static final boolean LOG_IF_ALREADY_BUSY = true;

    /**
     * Atomic so that waiting threads, which do not take the class lock, still claim the flag with
     * compare-and-set.
     */
    private static final AtomicBoolean mBusy = new AtomicBoolean(false);
    private static ReleaseThread mReleaseThread = null;


    private AppStatus() {
        // must not be instantiated, its final implementation prevents constructing sub classes
    }

    /**
     * Forces the flag to free whatever its current state.
     */
    public static synchronized void init() {
        mBusy.set(false);
        Logger.d(LOG_TAG_SUFFIX, "AppStatus.init");
    }


    /**
     * Returns true only for the caller whose compare-and-set moved the flag from free to busy.
     * Success also interrupts any pending ReleaseThread so that it cannot clear the new claim.
     */
    public static synchronized boolean ifFreeSetBusy(String from) {
        boolean isFree = (mBusy.compareAndSet(false, true));
        if (isFree) {
            interruptRelease();
        }

        if (isFree || LOG_IF_ALREADY_BUSY) {
            Logger.d(LOG_TAG_SUFFIX, "AppStatus: IS_FREE_SET_BUSY(" + from + ") " + (isFree ? "was FREE now BUSY" : "BUSY"));
        }
        return isFree;
    }


    public static synchronized boolean isBusy(String from) {
        Logger.d("AppStatus: isBusy(" + from + ") " + (mBusy.get() ? "BUSY" : "FREE"));
        return mBusy.get();
    }


    /**
     * Clearing an already free flag does nothing and logs nothing.
     */
    public static synchronized void release(final String from) {
        if (mBusy.compareAndSet(true, false)) {
            Logger.d(LOG_TAG_SUFFIX, "AppStatus: RELEASED(" + from + ")");
        }


    }



    public static synchronized void runOnMainThreadWhenFreeAndSetBusy(Runnable runnable, String id) {
        AppStatus.runOnMainThreadWhenFreeAndSetBusy(runnable, id, 0);
    }


    /**
     * Returns at once; the runnable runs later on the main thread, and the flag is already busy
     * when it runs. A delay of 0 posts immediately, any other value uses postDelayed.
     */
    public static synchronized void runOnMainThreadWhenFreeAndSetBusy(Runnable runnable, String from, int delayMillis) {
        Logger.d(LOG_TAG_SUFFIX, "AppStatus: RUN_WHEN_FREE(" + from + ") "+(mBusy.get() ? "now is BUSY" : "now is FREE"));
        // Create new thread that wait for device is FREE
        new RunWhenFreeThread(runnable, from, delayMillis).start();
    }


    private static class RunWhenFreeThread extends Thread {
        private Runnable mRunnable;
        private String mFrom;
        private int mDelay;
        private MHandler mExecuteHandler;

        RunWhenFreeThread(Runnable runnable, String from, int delay) {
            mRunnable = runnable;
            mFrom = from;
            mDelay = delay;
            mExecuteHandler = new MHandler(Looper.getMainLooper());
        }

        @Override
        public void run() {
            // Attendo che l'app sia libera
            boolean justChanged = true;
            while (justChanged) {
                // Several waiting threads can compete here; whichever compare-and-set succeeds
                // first wins, with no ordering by arrival.
                boolean isFree = (mBusy.compareAndSet(false, true));
                if (isFree) {
                    justChanged = false;
                    Logger.d(LOG_TAG_SUFFIX, "AppStatus: RUN_WHEN_FREE(" + mFrom + ") " + (isFree ? "was FREE now BUSY" : "BUSY"));
                } else {
                    // An interrupt during the sleep is swallowed and the loop keeps polling, so
                    // the thread ends only after claiming the flag.
                    try {
                        // Wait for waitingDelay ms 
                        Thread.sleep(WAITING_FREE_DELAY_MS);
                    } catch (InterruptedException e) {
                    }
                }
            }

            try {
                // Program message execution
                if (mDelay == 0) {
                    mExecuteHandler.post(mRunnable);
                } else {
                    mExecuteHandler.postDelayed(mRunnable, mDelay);
                }
            } catch (Throwable e) {
                Logger.d(LOG_TAG_SUFFIX, "AppStatus: runOnMainThreadWhenFreeAndSetBusy error executing runnable: " + e.getMessage());
            }
            return;
        }
    }





    private static class ReleaseThread extends Thread {

        private String mFrom = "";

        ReleaseThread(String from) {
            mFrom = from;
        }

        /**
         * Clears the flag after RELEASE_DELAY_MS; an interrupt during the sleep skips the clear
         * and only logs.
         */
        public void run() {
            try {
                Thread.sleep(RELEASE_DELAY_MS);
                mBusy.set(false);
                Logger.d(LOG_TAG_SUFFIX, "AppStatus: RELEASED(" + mFrom + ")");
            } catch (Exception e) {
                Logger.d(LOG_TAG_SUFFIX, "AppStatus: INTERRUPTED_RELEASE(" + mFrom + ")");
            }
        }
    }


    /**
     * Called while holding the class lock from ifFreeSetBusy; errors from interrupting are
     * ignored.
     */
    private static void interruptRelease() {
        if (mReleaseThread != null) {
            try {
                mReleaseThread.interrupt();
            } catch (Throwable th) {
            }
        }
    }

    private static void startRelease(String from) {
        mReleaseThread = new ReleaseThread(from);
        mReleaseThread.start();
    }


}
