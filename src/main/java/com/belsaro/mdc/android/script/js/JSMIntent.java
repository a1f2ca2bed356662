/*
 * Lets page JavaScript send Android broadcasts with string extras and, optionally, wait for one
 * reply broadcast whose action is given as a filter. A single receiver and a single timeout thread
 * are kept as fields. An atomic busy flag lets only one exchange run at a time: sendBroadcast
 * claims the flag, registers the receiver, starts the timer and sends, and whichever comes first,
 * the reply or the timeout, releases the flag. The outcome reaches the script as a JSMIntent
 * broadcast-receiver event carrying the filter action, the reply extras, the caller's idRef and a
 * timeout flag.
 */
package com.belsaro.mdc.android.script.js;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.google.gson.GsonBuilder;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MHandler;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.event.JSMEventID;
import com.belsaro.mdc.android.script.event.JSMEventListener;
import com.belsaro.mdc.android.script.model.JSIntentExtra;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * JavaScript Manager - Intent
 */
public class JSMIntent extends AJSM {

    // Status Code
    public final static int RESULT_OK = 0;
    /**
     * Status codes returned by sendBroadcast: busy while an exchange is pending, error when
     * sending fails, and timeout error when a reply is awaited with a non-positive timeout.
     */
    public final static int RESULT_BUSY = 1;
    public final static int RESULT_ERROR = 3;
    public final static int RESULT_TIMEOUT_ERROR = 4;

    // Android Variables
    private JSMBroadcastReceiver mJsmBroadcastReceiver = null;
    /**
     * Thread that sleeps for the timeout and then signals the handler; each waiting call replaces
     * it.
     */
    private Thread mTimeoutThread = null;

    // App Internal Variables
    private AtomicBoolean mIsBusy = new AtomicBoolean(false);




    public JSMIntent(JSEvaluator jsEvaluator, FrmMdcApp frmMdcApp, JSMEventListener listener) {
        super(jsEvaluator, frmMdcApp, listener);
    }





    /** **********************************************************************************************/
    /** * HELPs FUNCTION
     * ***********************************************************************************************/


    /** Private Interface Listener for JSMBroadcastReceiver **/
    private interface JSMBroadcastReceiverListener {
        void onReceive(Intent intent);
    }


    /** Private BroadcastReceiver **/
    private class JSMBroadcastReceiver extends BroadcastReceiver {
        // Listener
        private JSMBroadcastReceiverListener mListener = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards the intent to whatever listener the latest registration installed; with no
            // listener set, the broadcast is ignored.
            if (mListener!=null) mListener.onReceive(intent);
        }

        public void setListener(JSMBroadcastReceiverListener listener) {
            mListener =listener;
        }
    }


    /** Register a BroadcastReceiver in the Context **/
    private void registerJsmBroadcastReceiver(final String filterAction, JSMBroadcastReceiverListener listener) {
        Logger.d("JSMIntent.registerBroadcastReceiver: " + filterAction);
        try {
            // A single receiver instance is created on first use and then reused; each
            // registration only swaps its listener and filter.
            if (mJsmBroadcastReceiver==null) {
                mJsmBroadcastReceiver = new JSMBroadcastReceiver();
            }
            mJsmBroadcastReceiver.setListener(listener);
            IntentFilter intentFilter = new IntentFilter(filterAction);
            getApplicationContext().registerReceiver(mJsmBroadcastReceiver, intentFilter);
        } catch (Exception e) {
            Logger.e(e);
        }
    }


    /** Un-Registered a BroadcastReceiver from the Context **/
    private void unregisterJsmBroadcastReceiver() {
        Logger.d("JSMIntent.unregisterBroadcastReceiver");
        if (mJsmBroadcastReceiver!=null) {
            try {
                // Errors here are swallowed, such as unregistering a receiver that is not
                // registered, so both the reply path and the timeout path can call this.
                getApplicationContext().unregisterReceiver(mJsmBroadcastReceiver);
            } catch (Exception e) {
                // Un-Registered Exception
            }
        }
    }

    /** Interrupt the Timeout Thread **/
    private void interruptTimeoutThread() {
        // Interrupting wakes the sleeping timeout thread; its swallowed InterruptedException ends
        // it without sending the timeout message.
        try {if (mTimeoutThread!=null) mTimeoutThread.interrupt(); } catch (Exception e) { /* Do not handle exception */ }
    }


    /** Start a Timeout **/
    private void startTimeout(final int timeoutMs, final MHandler timeoutHandler) {
        try {
            // Declare Thread
            mTimeoutThread = new Thread(){
                @Override
                public void run() {
                    try {
                        // Wait & Sent a Message on timeout
                        Thread.sleep(timeoutMs);
                        // Message 0 is sent only if the full sleep completes, and the handler's
                        // handleMessage then runs the timeout path.
                        timeoutHandler.sendEmptyMessage(0);
                    } catch(Exception e) {
                        // Interrupt Exception NOT Handled
                    }
                }
            };

            // Start the Thread
            mTimeoutThread.start();

        } catch (Exception e) {
            Logger.e(e);
        }
    }


    /** Helper the be-free **/
    private void setFree() {
        mIsBusy.set(false);
    }


    /** Helper to become busy if free **/
    private boolean ifFreeSetBusy() {
        // Claims the flag atomically and returns false when another exchange already holds it, so
        // two overlapping calls cannot both proceed.
        return mIsBusy.compareAndSet(false, true);
    }





    /** Helpers:
     * This method is called by BroadcastReceiver
     * @param filterAction
     * @param listOfJSIntentExtra
     */
    private void onBroadcastResult(String filterAction, ArrayList<JSIntentExtra> listOfJSIntentExtra, int idRef, boolean timeout) {
        Logger.d("JSMIntent.onBroadcastResult: " + filterAction);
        fireJSMEvent(JSMEventID.EVENT_ID_JSMINTENT_BROADCASTRECEIVER, null, filterAction, listOfJSIntentExtra, idRef, timeout);
    }


    /**
     * Extract the Intent extra information and retun the list
     * of JSIntentExtra
     * @param intent
     * @return
     */
    private ArrayList<JSIntentExtra> getListOfJSIntentExtra(Intent intent) {
        ArrayList<JSIntentExtra> listOfJsIntextExtra = new ArrayList<JSIntentExtra>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String _Name;
            String _Value;
            Object value = null;
            for (String key : extras.keySet()) {
                // Each extra is turned into its toString form, and a null value becomes an empty
                // string, so the script always receives name/value string pairs.
                value = extras.get(key);
                _Name = key;
                _Value = (value!=null) ? value.toString() : "";
                listOfJsIntextExtra.add(new JSIntentExtra(_Name, _Value));
            }
        }
        return listOfJsIntextExtra;
    }


    private void sendImplicitBroadcast(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        // Finds every manifest-declared receiver that matches the intent.
        List<ResolveInfo> matches = pm.queryBroadcastReceivers(intent, 0);

        for (ResolveInfo resolveInfo : matches) {
            // apps targeting below O still receive the implicit broadcast sent afterwards
            if (resolveInfo.activityInfo.applicationInfo.targetSdkVersion < Build.VERSION_CODES.O) continue;
            Intent explicit = new Intent(intent);
            // Each copy is addressed to one receiver component by package and class name, which
            // turns it into an explicit broadcast.
            ComponentName comp = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
            explicit.setComponent(comp);
            context.sendBroadcast(explicit);
        }
    }


    /** Helpers:
     * This method prepare the broadcast intent and send it
     * @param intentAction the Intent Action
     * @param jsonListOfJSIntentExtra a list of the Intent Extra. It is in form of Json
     * @return boolean flag status
     */
    private boolean sendBroadcastHelper(String intentAction, String jsonListOfJSIntentExtra) {
        boolean isSentSuccessfully = false;

        try {
            Intent intentToSend = new Intent();
            intentToSend.setAction(intentAction);

            // Convert Json to List of JSIntentExtra
            JSIntentExtra[] listOfJSIntentExtra = null;
            try {
                // An empty extras string means no extras. A null or malformed string is logged by
                // the inner catch, and the intent is still sent without extras.
                if (!jsonListOfJSIntentExtra.isEmpty()) listOfJSIntentExtra = new GsonBuilder().setPrettyPrinting().create().fromJson(jsonListOfJSIntentExtra, JSIntentExtra[].class);
            } catch (Exception e) { Logger.e(e); }


            // Add all extra information
            if (listOfJSIntentExtra != null) {
                for (JSIntentExtra i : listOfJSIntentExtra) {
                    intentToSend.putExtra(i.getName(), i.getValue());
                }
            }


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Implicit broadcasts are sent explicitly to every matching manifest receiver
                sendImplicitBroadcast(getApplicationContext(), intentToSend);
                // and implicitly for receivers registered at runtime
                getApplicationContext().sendBroadcast(intentToSend);
            } else {
                // Send the Broadcast Intent
                getApplicationContext().sendBroadcast(intentToSend);
            }

            // True means the send calls returned without throwing, not that any receiver got the
            // intent.
            isSentSuccessfully = true;

        } catch (Exception e) {
            Logger.e(e);
        }

        return isSentSuccessfully;
    }







    /** **********************************************************************************************/
    /** *
     * JAVASCRIPT Interface
     * ***********************************************************************************************/



    @JavascriptInterface
    public int sendBroadcast(String intentAction, String jsonListOfJSIntentExtra) {
        // Fire-and-forget form: with no filter action, no receiver or timer is set up, and the
        // busy flag is released right after sending.
        return sendBroadcast(intentAction, jsonListOfJSIntentExtra, "", 0, 0);
    }

    /** JsInterface
     * This method prepare the broadcast intent and send it
     * @param intentAction the Intent Action
     * @param jsonListOfJSIntentExtra a list of the Intent Extra. It is in form of Json
     * @param filterAction the filter action
     * @param timeoutMs time to wait for the broadcast receive
     * @return the status code
     */
    @JavascriptInterface
    public int sendBroadcast(String intentAction, String jsonListOfJSIntentExtra, String filterAction, int timeoutMs) {
        // idRef defaults to 0 in the event reported back to the script.
        return sendBroadcast(intentAction, jsonListOfJSIntentExtra, filterAction, 0, timeoutMs);
    }


    /** JsInterface
     * This method prepare the broadcast intent and send it
     * @param intentAction the Intent Action
     * @param jsonListOfJSIntentExtra a list of the Intent Extra. It is in form of Json
     * @param filterAction the filter action
     * @param idRef del tipo di contest (Es: num comando ricevuta misura, indice display)
     * @param timeoutMs time to wait for the broadcast receive
     * @return the status code
     */
    @JavascriptInterface
    public int sendBroadcast(final String intentAction, final String jsonListOfJSIntentExtra, final String filterAction, final int idRef, final int timeoutMs) {

        // Return when a JSMIntent is busy
        // This feature if for preventing the sending of more broadcast without receiving all broadcast response
        if (!ifFreeSetBusy()) return RESULT_BUSY;

        // For Managing the Timeout
        final AtomicBoolean timeoutReached = new AtomicBoolean(false);



        // Checks:
        boolean isWaitingForTheAnswer = (filterAction!=null && !filterAction.isEmpty());
        // Waiting for a reply needs a positive timeout; otherwise the flag is released and 4 is
        // returned before anything is sent, as with filter "B" and timeoutMs 0.
        if (isWaitingForTheAnswer && timeoutMs<=0) {
            // Return: The timeout-ms value can't be less then 1
            setFree();
            return RESULT_TIMEOUT_ERROR;
        }
        int returnStatusCode = RESULT_OK;


        // Sending Broadcast
        try {
            // Stops any timeout thread still sleeping from an earlier exchange before
            // mTimeoutThread is replaced.
            interruptTimeoutThread();

            if (isWaitingForTheAnswer) {
                // Create Timeout Handler
                MHandler timeoutHandler = new MHandler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // UnRegistered Broadcast Receiver
                        unregisterJsmBroadcastReceiver();
                        // Timeout path: the receiver is removed and the flag released, then the
                        // script gets an empty extras list with timeout true. For filter "B",
                        // idRef 7 and 3000 ms with no reply in time, the event is ("B", no extras,
                        // 7, true).
                        setFree();

                        // If TIMEOUT is reached
                        timeoutReached.set(true);

                        // Send the result
                        onBroadcastResult(filterAction, new ArrayList<JSIntentExtra>(), idRef, true);
                    }
                };

                // Set the Broadcast Receiver that will wait the response
                registerJsmBroadcastReceiver(filterAction, new JSMBroadcastReceiverListener() {
                    @Override
                    public void onReceive(Intent intent) {
                        // UnRegistered Broadcast Receiver
                        unregisterJsmBroadcastReceiver();
                        // Reply path: removing the receiver and stopping the timer first means a
                        // single reply ends the exchange. The timeoutReached check drops a reply
                        // that arrives after the timeout path has already reported.
                        interruptTimeoutThread();

                        // If TIMEOUT is reached stop sending broadcast
                        // NB: it is important to set this after the unregisterJsmBroadcastReceiver();
                        if (!timeoutReached.get()) {
                            // Convert the Intent Extra to JSIntentExtra and Send the Inten Action + Extra
                            ArrayList<JSIntentExtra> listOfJsIntextExtra = getListOfJSIntentExtra(intent);
                            onBroadcastResult(filterAction, listOfJsIntextExtra, idRef, false);
                        }
                        // The flag is released even when the reply was dropped.
                        setFree();
                    }
                });

                // Start the Timeout
                if (timeoutMs>0) startTimeout(timeoutMs, timeoutHandler);
            }

            // Sending the Broadcast
            if (!sendBroadcastHelper(intentAction, jsonListOfJSIntentExtra)) returnStatusCode = RESULT_ERROR;

            // If not waiting for an answer the manager is free again
            if (!isWaitingForTheAnswer) setFree();

        } catch (Exception e) {
            // Stop broadcast receiver
            unregisterJsmBroadcastReceiver();

            // In case of error: Interrupt Timeout
            interruptTimeoutThread();
            // The failure path undoes every step taken so far, so the manager is not left busy
            // with a registered receiver or a running timer.
            setFree();

            returnStatusCode = RESULT_ERROR;

            // Hanlde the Exception
            printJsExceprion(getName(), "sendBroadcast(String intentAction, String jsonListOfJSIntentExtra, boolean waitingResponse, String filterAction, int timeoutMs)", e);
            Logger.e(e);
        }

        // Return the execution status
        return returnStatusCode;
    }



    /**
     * Name reported along with the script exceptions raised by this manager.
     */
    public static final String getName() {
        return "JSMIntent";
    }

}
