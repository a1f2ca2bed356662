/*
 * Runs a repeating fetch of sync data while the app reports network access. Each tick is a message
 * to mTimerEventHandler, which starts AppSyncProcess.syncDataGetDataOnly. When that finishes, a
 * one-shot Timer is scheduled whose task sends the next message, so the loop is a chain of single
 * timers rather than a fixed-rate timer. start fires the first tick at once, and pause and stop
 * cancel the pending timer and bump mLoopGeneration so a sync still in flight does not continue
 * the chain. Changed data is reported to the current question's script and to the registered
 * SyncLiveDataCallback, and failures stretch the wait through getInterval.
 */
package com.belsaro.mdc.android.app;

import android.os.Message;
import android.util.Log;

import com.belsaro.mdc.android.app.callback.syncprocess.SyncDataCallback;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.os.MHandler;
import com.belsaro.mdc.android.script.core.JSReturnCallBack;
import com.belsaro.mdc.android.sync.SyncClient;
import com.belsaro.mdc.android.util.metrics.Histogram;
import com.belsaro.mdc.android.util.metrics.MetricsCollector;
import com.belsaro.mdc.android.util.metrics.MetricsUnit;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton class: sync managment (internet connection available?) and events for Live Sync data
 *
 */
public final class AppSyncLiveData {

    // ---------------------- CONSTANTS -----------------------
    private static final String TAG = "APP_SYNC_LIVE_DATA";

    /**
     * Called from callSyncLiveDataCallback: DEFINITION triggers the first method, TABGEN the
     * second, and BOTH triggers both, in that order.
     */
    public interface SyncLiveDataCallback {
        void onDefinitionDataChanged();
        void onTabgenDataChanged();
    }

    // ---------------------- VARIABLES -----------------------
    private static AppSyncLiveData instance = null; //singleton

    /**
     * Floor in ms enforced by _setInterval; any smaller requested interval is raised to this
     * value.
     */
    private static final int SYNC_GET_DATA_TIMER_MIN_MILLIS_INTERVAL = 10000;

    /**
     * Set by start and cleared by stop; every reschedule point checks it together with mIsPausing.
     */
    private final AtomicBoolean mIsRunning = new AtomicBoolean(false);
    /**
     * Set by pause and cleared by resume; it only changes while mIsRunning is true.
     */
    private final AtomicBoolean mIsPausing = new AtomicBoolean(false);
    /**
     * Incremented by _pause() and _stop(); a sync started under an older value does not reschedule.
     */
    private final AtomicInteger mLoopGeneration = new AtomicInteger(0);
    /**
     * Base wait in ms between the end of one sync and the next tick, always at least the floor
     * above; getInterval adds the error backoff on top.
     */
    private int mInterval = SYNC_GET_DATA_TIMER_MIN_MILLIS_INTERVAL;
    /**
     * Holds the most recently created one-shot timer; _start, _pause and _stop cancel it.
     */
    private Timer mTimer = null;
    private MHandler mTimerEventHandler = null;
    private SyncLiveDataCallback mCallback;

    /**
     * Number of consecutive failed syncs: reset to 0 on success and incremented on failure; it
     * drives the backoff in getInterval.
     */
    private int mSyncErrorCount = 0;
    /**
     * When greater than zero, getInterval uses this instead of mInterval as the base delay.
     */
    private static final int DEBUG_FORCE_INTERVAL = 0; //use 0 to disable (default), 3000 for debug purposes
    /**
     * Seconds of backoff added per consecutive failure, and also the exclusive upper bound of the
     * random extra seconds in getInterval.
     */
    private static final int ERROR_DELAY_SEC = 5;
    /**
     * Cap on the per-failure backoff seconds, applied before the random extra is added back.
     */
    private static final int MAX_DELAY_SEC = 40;
    /**
     * resume waits a random time between this value and the max below before restarting the loop.
     */
    private static final int RESUME_EVENT_DELAY_MILLIS_MIN = 1000;
    private static final int RESUME_EVENT_DELAY_MILLIS_MAX = 3000;

    // timer data
    private static final Histogram livesyncTimeHisto = new MetricsCollector.Builder()
            .setName("mdc_live_sync_time_histo")
            .setLabel("MDC live sync client Execution Times")
            .setUnit(MetricsUnit.TIME_MS)
            .register(new Histogram(Histogram.DEFAULT_DURATION_BOUNDS));

    // ----------------- CONSTRUCTOR / INIT -------------------
    public static AppSyncLiveData getInstance() {
        // Created lazily on the first call; later calls return the same object.
        if (instance==null) {
            instance = new AppSyncLiveData();
        }
        return instance;
    }

    public void setSyncLiveDataCallback(SyncLiveDataCallback callback) {
        mCallback = callback;
    }

    private AppSyncLiveData() {

        mTimerEventHandler = new MHandler() {
            @Override
            public void handleMessage(Message msg) {
                // The network is checked on every tick; when offline no sync runs, but the loop
                // keeps rescheduling so it resumes on its own once the network returns.
                if (App.getInstance().isNetworkAvailable()) {
                    // Captures the generation at sync start. If pause, stop or a restarting
                    // setInterval runs meanwhile, the counter moves on, for example from 0 to 1,
                    // and the callbacks below see 0 != 1 and do not reschedule. Otherwise a second
                    // chain would run next to the one the restart created.
                    final int generation = mLoopGeneration.get();
                    // nanoTime gives a monotonic duration for the histogram, and currentTimeMillis
                    // is used only for the log line.
                    long tsNanoStartSync = System.nanoTime();
                    final long tsStartSync = System.currentTimeMillis();
                    AppSyncProcess.getInstance().syncDataGetDataOnly(new SyncDataCallback() {
                        @Override
                        public void onSuccess(boolean forceAllData, boolean restartRequired, int sentIdgrCount, int sentFileCount, DataChanged dataChanged) {
                            livesyncTimeHisto.add(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - tsNanoStartSync));
                            Logger.d(TAG, "timerEventHandler.syncDataGetDataOnly.onSuccess: "+(System.currentTimeMillis() - tsStartSync) + " ms, dataChanged "+dataChanged);
                            // A success ends the backoff, so the next getInterval returns the
                            // plain base delay.
                            mSyncErrorCount = 0;

                            // Script and callback notifications happen only when the sync reports
                            // changed data, and they run before the next tick is scheduled.
                            if (dataChanged != DataChanged.NONE) {
                                callJsEndSyncCallback();
                                callSyncLiveDataCallback(dataChanged);
                            }

                            if (mIsRunning.get() && mIsPausing.get()==false && generation == mLoopGeneration.get()) {
                                // call again timer
                                int milliSec =  getInterval();
                                scheduleTimer(milliSec);
                                Logger.d(TAG, "timerEventHandler.syncDataGetDataOnly.onSuccess re-scheduling timer interval: "+milliSec);
                            }
                        }

                        @Override
                        public void onFailure() {
                            livesyncTimeHisto.add(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - tsNanoStartSync));
                            Logger.d(TAG, "timerEventHandler.syncDataGetDataOnly.onFailure: " + (System.currentTimeMillis() - tsStartSync) + " ms");
                            // A failure raises the error count before getInterval runs, so this
                            // reschedule already includes the longer backoff.
                            mSyncErrorCount++;

                            if (mIsRunning.get() && mIsPausing.get()==false && generation == mLoopGeneration.get()) {
                                // call again timer
                                int milliSec = getInterval();
                                scheduleTimer(milliSec);
                                Logger.d(TAG, "timerEventHandler.syncDataGetDataOnly.onFailure re-scheduling timer interval: " + milliSec);
                            }
                        }
                    });

                } else {
                    Logger.d(TAG, "timerEventHandler skip network un available");
                    // No asynchronous work ran in this branch, so only the running and paused
                    // flags are checked here.
                    if (mIsRunning.get() && mIsPausing.get()==false) {
                        // call again timer
                        int milliSec =  getInterval();
                        scheduleTimer(milliSec);
                        Logger.d(TAG, "timerEventHandler.syncDataGetDataOnly network not available re-scheduling timer interval: "+milliSec);
                    }
                }

            }
        };
    }

    /**
     * Only the first call after construction or after stop takes effect. It clamps and stores the
     * interval without a restart, then sends the first tick at once instead of waiting a full
     * interval.
     */
    public void start(int interval) {
        if (mIsRunning.compareAndSet(false, true)) {

           _setInterval(interval, false);
            _start(true);
            Log.d(TAG, "start interval: " + interval);

        } else {
            Log.d(TAG, "start skipped, already run");
        }
    }

    /**
     * Acts only when running and currently paused. The delay is nextInt(2000) + 1000, so 1000 to
     * 2999 ms, and then _start(true) sends an immediate tick.
     */
    public void resume() {
        if (mIsRunning.get()) {
            if (mIsPausing.compareAndSet(true, false)) {

                //resume with random delay to avoid, in case of multiple different installations
                int delayMillis = (new Random()).nextInt(RESUME_EVENT_DELAY_MILLIS_MAX - RESUME_EVENT_DELAY_MILLIS_MIN)
                                    + RESUME_EVENT_DELAY_MILLIS_MIN;
                Log.d(TAG, "resume in "+delayMillis+" millis");
                MHandler.uPostDelayed(() -> {
                    //choose to start with or without event notification
                    _start(true);
                    Log.d(TAG, "resume");
                }, delayMillis);
            }
        } else {
            Log.d(TAG, "resume skipped, not running");
        }
    }

    /**
     * Cancels the pending timer and bumps the generation. A sync already in flight still finishes
     * and notifies, but it does not schedule another tick.
     */
    public void pause() {
        if (mIsRunning.get()) {
            if (mIsPausing.compareAndSet(false, true)) {
                _pause();
                Log.d(TAG, "pause");
            }
        } else {
            Log.d(TAG, "pause skipped, not running");
        }
    }

    /**
     * Besides cancelling the loop, _stop drops the callback, so after a later start no data-change
     * callback fires until setSyncLiveDataCallback is called again.
     */
    public void stop() {
        if (mIsRunning.compareAndSet(true, false)) {

            _stop();
            Log.d(TAG, "stop");

        } else {
            Log.d(TAG, "stop skipped, not running");
        }
    }

    /**
     * The request is compared before clamping, so asking for 5000 while mInterval is 10000 still
     * goes through: the value is clamped back to 10000 and the loop restarts. While paused, the
     * value is only stored and takes effect after resume.
     */
    public void setInterval(int interval) {
        if (mIsRunning.get()) {

            if (interval != mInterval) {

                // This restarts the timer; the registered callback is kept.
                _setInterval(interval, true);
                Log.d(TAG, "setInterval " + interval + " ms");

            } else {
                Log.d(TAG, "setInterval skipped, interval is the same of the last interval");
            }

        } else {
            Log.d(TAG, "setInterval skipped, not running");
        }
    }

    /**
     * Example: base 10000, 2 errors, random r in 0..4 gives 10 + r seconds, so 20000 to 24000 ms.
     * With 9 errors, 45 + r exceeds 40 and becomes 40 + r, so 50000 to 54000 ms. Because the cap
     * test includes r, totals just above 40 are also replaced.
     */
    public int getInterval() {
        int delay = mInterval;
        if (DEBUG_FORCE_INTERVAL>0) {
            delay = DEBUG_FORCE_INTERVAL;
        }
        if (mSyncErrorCount==0) {return delay;}

        // avoid to schedule all installation @ same time to perform error
        int totRandomDelaySeconds = (new Random()).nextInt(ERROR_DELAY_SEC);
        int totDelaySeconds = ERROR_DELAY_SEC * mSyncErrorCount + totRandomDelaySeconds;
        if (totDelaySeconds > MAX_DELAY_SEC) { totDelaySeconds = MAX_DELAY_SEC + totRandomDelaySeconds; }
        delay +=  (int)TimeUnit.SECONDS.toMillis(totDelaySeconds);
        return delay;
    }

    public boolean isRunning() {
        return mIsRunning.get();
    }

    // ---------------------- INTERNAL FUNCTION -----------------------

    private void _start(boolean forceNow) {
        // Cancelling first removes any pending tick. forceNow=true runs a sync immediately, and
        // false waits one getInterval before the first tick.
        if (mTimer!=null)  { mTimer.cancel(); }
        if (forceNow) {
            //start with notify Event
            Logger.d(TAG, "_start generate firsEvent");
            mTimerEventHandler.sendEmptyMessage(); //generate event
        } else {
            //start only with delay
            int milliSec =  getInterval();
            scheduleTimer(milliSec);
            Logger.d(TAG, "_start delay: " + milliSec);
        }
    }

    /**
     * Each call creates a new Timer for a single run. The task only posts a message, so the sync
     * starts from mTimerEventHandler rather than on the timer thread, and it rechecks the flags
     * because a pause can land between scheduling and firing.
     */
    private void scheduleTimer(int milliSec) {
        final TimerTask timerTaskCallback = new TimerTask() {
            public void run() {
                if (mIsRunning.get() && mIsPausing.get()==false) {
                    Logger.d(TAG, "TimerTask call timerEventHandler");
                    mTimerEventHandler.sendEmptyMessage();
                }
            }
        };
        mTimer = new Timer();
        mTimer.schedule(timerTaskCallback, milliSec);
    }

    /**
     * Notifies the script layer of the current question that a sync ended, passing its idd, true,
     * and the SYNC_DATA_GET_DATA_ONLY type value as the code. Script results are ignored and
     * exceptions are only logged, so the caller still goes on to reschedule. Nothing happens when
     * there is no current question.
     */
    private void callJsEndSyncCallback (){

        Question currentQuestion = AppDataCollection.getInstance().getCurrentQuestion();
        if (currentQuestion!=null) {
            Logger.d(TAG, "callEndSyncCallback (idq: " + currentQuestion.getIdq() + " idd: " + currentQuestion.getIdd() + ")");
            try {
                int eoErrorCode = SyncClient.SyncType.SYNC_DATA_GET_DATA_ONLY.getValue();
                AppDataCollectionScript.getInstance().endSyncCallback(currentQuestion.getIdd(), true, eoErrorCode, new JSReturnCallBack() {

                    @Override
                    public void onReturn(int scriptRetFixCode, boolean scriptRetManualCode) {
                        // Nothing to do
                    }

                    @Override
                    public void onError(String errorMsg) {
                        // Nothing to do
                    }
                });
            } catch (Exception e) {
                Logger.e(e);
            }
        }
    }

    /**
     * With no registered callback the change is dropped; NONE never reaches this method because
     * the caller filters it out.
     */
    private void callSyncLiveDataCallback(SyncDataCallback.DataChanged dataChanged) {
        if (mCallback!=null) {
            if (dataChanged == SyncDataCallback.DataChanged.DEFINITION || dataChanged == SyncDataCallback.DataChanged.BOTH)
                mCallback.onDefinitionDataChanged();

            if (dataChanged == SyncDataCallback.DataChanged.TABGEN || dataChanged == SyncDataCallback.DataChanged.BOTH)
                mCallback.onTabgenDataChanged();
        }
    }

    /**
     * Example: 3000 is stored as 10000. The restart happens only when requested and the loop is
     * active and not paused: _pause invalidates in-flight syncs, then _start(false) waits a full
     * interval instead of syncing at once.
     */
    private void _setInterval(int interval, boolean restartIfNeeded) {
        mInterval = interval<SYNC_GET_DATA_TIMER_MIN_MILLIS_INTERVAL ? SYNC_GET_DATA_TIMER_MIN_MILLIS_INTERVAL : interval;
        if (restartIfNeeded && mIsRunning.get() && mIsPausing.get()==false) {
            _pause();
            _start(false);
            Log.d(TAG, "restarted from _setInterval");
        }
    }

    /**
     * The generation bump must come with the cancel so that an in-flight sync callback does not
     * schedule a new timer after this one is gone.
     */
    private void _pause() {
        mLoopGeneration.incrementAndGet();
        if (mTimer!=null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Same as _pause but also clears mCallback; stop calls it only after mIsRunning has already
     * been set to false.
     */
    private void _stop() {
        mLoopGeneration.incrementAndGet();

        mCallback = null;
        if (mTimer!=null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
