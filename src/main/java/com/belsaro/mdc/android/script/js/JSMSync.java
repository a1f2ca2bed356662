/*
 * Lets scripts start a synchronization and start or stop live data. Each call only fires an event
 * through the base class, with a JSMEventID, a null second argument and, where given, an int
 * value. The work itself is done by whatever handles those events.
 */
package com.belsaro.mdc.android.script.js;

import android.webkit.JavascriptInterface;

import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.event.JSMEventID;
import com.belsaro.mdc.android.script.event.JSMEventListener;

public class JSMSync extends AJSM {

    /**
     * Constructor
     */
    public JSMSync(JSEvaluator jsEvaluator, FrmMdcApp frmMdcApp, JSMEventListener jsmEventListener) {
        super(jsEvaluator, frmMdcApp, jsmEventListener);
    }

    /**
     * Runs synchronization
     */
    @JavascriptInterface
    public void startSync() {
        // The no-argument form forwards mode 0, so startSync() and startSync(0) fire the same
        // event.
        startSync(0);
    }

    /**
     * Runs synchronization
     *
     * @param syncMode
     */
    @JavascriptInterface
    public void startSync(int syncMode) {
        fireJSMEvent(JSMEventID.EVENT_ID_JSMSYNC_START_SYNC, null, syncMode);
    }

    /**
     * Start live data
     *
     * @param millis
     */
    @JavascriptInterface
    public void startLiveData(int millis) {
        // The millis value is passed on unchanged; it is not range-checked here.
        fireJSMEvent(JSMEventID.EVENT_ID_JSMSYNC_START_LIVE_DATA, null, millis);
    }

    /**
     * Stops live data
     */
    @JavascriptInterface
    public void stopLiveData() {
        // Fired without the extra int argument that the other events carry.
        fireJSMEvent(JSMEventID.EVENT_ID_JSMSYNC_STOP_LIVE_DATA, null);
    }

    public static final String getName() {
        return "JSMSync";
    }

}
