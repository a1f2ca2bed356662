/*
 * Carries out one admin command on the caller's thread, chosen by exact match on the command
 * string. debugdb with on starts DebugDB and asks the caller to take a wake lock. debugdb without
 * on shuts DebugDB down, reloads AppConfig and notifies listeners, then asks the caller to release
 * the wake lock. apprestart posts a CloseAppEvent on the default EventBus. updateconfigtable
 * writes the name/value pairs from jsonpayload into AppConfig. Any other command does nothing.
 */
package com.belsaro.mdc.android.messaging;

import com.google.gson.Gson;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.debugdb.DebugDB;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.eventbus.CloseAppEvent;

import org.greenrobot.eventbus.EventBus;

class MdcAdminNotificationProcessor {

    private static final String TAG = "MDC_ADMIN_NOTIFICATION_PROCESSOR";

    /**
     * Both arguments must be non-null; the callback is used only by the debugdb command.
     */
    public void process (MdcAdminNotificationPayload mdcAdminNotificationPayload, MdcAdminNotificationProcessorCallback callback) {

        String cmd = mdcAdminNotificationPayload.getAdminCommand();

        if (cmd.equals(MdcAdminNotificationPayload.CMD_DEBUGDB)) {

            if (mdcAdminNotificationPayload.isOn() ) {
                DebugDB.start();
                // The wake lock is requested only after DebugDB.start returns.
                callback.onAcquireWakeLock();

            } else {
                DebugDB.shutDown();
                // Reload AppConfig Singleton
                AppConfig appConfig = AppConfig.getInstance();
                // The config is reloaded and change listeners are notified before the wake lock is
                // released.
                appConfig.reload();
                appConfig.notifyChange();

                callback.onReleaseWakeLock();
            }

        } else if (cmd.equals(MdcAdminNotificationPayload.CMD_APP_RESTART)) {
            // Only posts the event; closing the app is left to whichever EventBus subscribers
            // handle CloseAppEvent.
            EventBus.getDefault().post(new CloseAppEvent());

        } else if (cmd.equals(MdcAdminNotificationPayload.CMD_UPDATE_CONFIGTABLE)) {

            // A blank payload skips the update entirely, and no listener is notified.
            String jsonpayload = StringUtils.trim(mdcAdminNotificationPayload.getJsonPayload());

            if (!jsonpayload.isEmpty()) {
                try {
                    // jsonpayload es. [{"paramname":"paramnamedaaggiornare","paramvalue":"paramvalueaggiornato"}, ... ]
                    Gson gson = new Gson();
                    // The input "[]" gives an empty array, so nothing changes. Malformed JSON
                    // throws and is logged as a warning below, as is a null result from the
                    // literal "null".
                    MdcAdminNotificationPayload.ConfigTableDataPayload[] configTableDataPayloadList = gson.fromJson(jsonpayload, MdcAdminNotificationPayload.ConfigTableDataPayload[].class);

                    if (configTableDataPayloadList.length > 0) {

                        AppConfig appConfig = AppConfig.getInstance();

                        for (MdcAdminNotificationPayload.ConfigTableDataPayload configTableDataPayload : configTableDataPayloadList) {
                            String paramname = StringUtils.trim(configTableDataPayload.getParamname());
                            String paramvalue = StringUtils.trim(configTableDataPayload.getParamvalue());

                            // Entries with a blank name are skipped; values are trimmed and stored
                            // even when they are empty.
                            if (!paramname.isEmpty()) {
                                appConfig.setValue(paramname, paramvalue);
                            }
                        }

                        // Listeners are notified once, after all the values are written.
                        appConfig.notifyChange();

                    }

                } catch (Exception e) {
                    Logger.w(TAG, "processAdminNotification " + cmd + " error (" + e.getMessage() + ")");
                }
            }

        }

    }

    // ........................................................................................... //
    //region CALLBACK

    public interface MdcAdminNotificationProcessorCallback {
        /**
         * Implemented by the caller that owns the wake lock.
         */
        public void onAcquireWakeLock ();
        public void onReleaseWakeLock ();
    }

    // endregion CALLBACK
}
