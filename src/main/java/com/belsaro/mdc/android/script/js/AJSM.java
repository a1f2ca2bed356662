/*
 * Base class for the JavaScript bridge managers. It holds the evaluator, the hosting FrmMdcApp
 * activity and the event listener, all passed in at construction. It gives subclasses null-guarded
 * access to Android context and resources, and looks up questions through the AppDataCollection
 * singleton. It forwards UI events to the listener and writes errors, warnings and deprecation
 * notices into the script log kept by AppDataCollectionScript. Helpers are package-private, so
 * only managers in this package call them.
 */
package com.belsaro.mdc.android.script.js;

import android.content.Context;
import android.content.res.Resources;

import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.app.AppDataCollectionScript;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.Question;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.event.JSMEventListener;
import com.belsaro.mdc.android.script.event.JSMEventSynchronizeUICallback;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract  class AJSM {


    private static final String TAG = "AJSM";

    /**
     * Set once in the constructor and not reassigned here; any of them may be null, which is why
     * the accessors below check before use.
     */
    private JSEvaluator 	mJsEvaluator = null;
    private FrmMdcApp 		mFrmMdcApp = null;
    private JSMEventListener mListener = null;

    public AJSM(JSEvaluator jsEvaluator, FrmMdcApp frmMdcApp, JSMEventListener listener){
        mJsEvaluator = jsEvaluator;
        mFrmMdcApp   = frmMdcApp;
        mListener 	 = listener;
    }

    JSEvaluator getEvaluator() {
        return mJsEvaluator;
    }

    FrmMdcApp getFrmMdcApp(){
        return mFrmMdcApp;
    }

    /**
     * Returns null when no activity was supplied, so callers must handle a null result.
     */
    Resources getResources(){
        if (mFrmMdcApp != null) {
            return mFrmMdcApp.getResources();
        }
        return null;
    }

    /**
     * The activity itself serves as the Context, not its application context.
     */
    Context getContext(){
        if (mFrmMdcApp != null) {
            return mFrmMdcApp;
        }
        return null;
    }

    Context getApplicationContext(){
        if (mFrmMdcApp != null) {
            return mFrmMdcApp.getApplicationContext();
        }
        return null;
    }


    /**
     * Ids of zero or below skip the lookup and yield null; for example idd 0 returns null without
     * touching AppDataCollection.
     */
    Question _getQuestion(int idd){
        Question question = null;
        if(idd>0){
            question =  AppDataCollection.getInstance().getRawQuestion(idd);
        }
        return question;
    }

    /**
     * Returns -1 when there is no current question and also records an error in the script log, so
     * -1 means "no current form".
     */
    int getCurrentFormIdd(){
        int idd = -1;
        Question question = AppDataCollection.getInstance().getCurrentQuestion();
        if(question!=null){
            idd = question.getIdd();
        }else{
            printJsError(TAG, "getCurrentFormIdd()", "Current form is null");
        }
        return idd;
    }


    /**
     * Events are dropped when no listener is set. The params pass through unchanged, so sender and
     * listener must agree on their order for each event type.
     */
    void fireJSMEvent(int type, JSMEventSynchronizeUICallback callback, Object... params) {
        if (mListener != null) {
            mListener.onJSMEvent(type, callback, params);
        }
    }

    /**
     * Captures the full stack trace as text so it can go into the script log, formatted as
     * "EXCEPTION - Class.method" followed by a newline and the trace.
     */
    void printJsExceprion(String className, String methodName, Throwable ex){
        StringWriter errors = new StringWriter();
        ex.printStackTrace(new PrintWriter(errors, true));
        String message = errors.getBuffer().toString();

        AppDataCollectionScript.getInstance().addJsLogMessage("EXCEPTION - " + className + "." +  methodName + "\n" + message);
    }

    void printJsError(String className, String methodName, String message) {
        AppDataCollectionScript.getInstance().addJsLogMessage("ERROR - " + className + "." +  methodName + "\n" + message);
    }

    void printJsWarning(String className, String methodName, String message) {
        AppDataCollectionScript.getInstance().addJsLogMessage("WARNING - " + className + "." +  methodName + "\n" + message);
    }

    /**
     * Unlike the other print helpers, this one also writes a warning to the Android log through
     * Logger.
     */
    void printJsDeprecated(String className, String methodName) {
        AppDataCollectionScript.getInstance().addJsLogMessage("WARNING - Deprecated method: " + className + "." +  methodName);
        Logger.w(TAG, "Used deprecated method: " + className + "." + methodName);
    }

    /**
     * Elapsed time is now minus startTime; for example, startTime 1000 and now 1250 log
     * "JSMCACHE.getValue time spent: 250 ms" when called with "JSMCache", since the manager name
     * is upper-cased.
     */
    void printTimeSpent(String jsManagerName, String methodName, long startTime) {
        long spend = System.currentTimeMillis() - startTime;
        Logger.d(TAG, jsManagerName.toUpperCase() + "." + methodName + " time spent: " + spend + " ms");
    }
}
