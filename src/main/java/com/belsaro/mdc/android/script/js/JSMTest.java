/*
 * Lets a script show an OK dialog and call back into JavaScript once the dialog is confirmed.
 * Script calls do not arrive on the UI thread, so the dialog is posted there. The callback runs
 * later from the dialog's positive button and calls the global MDCCallback function with the uid
 * and the current question's idd.
 */
package com.belsaro.mdc.android.script.js;

import android.webkit.JavascriptInterface;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppDataCollection;
import com.belsaro.mdc.android.gui.dialog.MessageDialog;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.event.JSMEventListener;

/**
 * Script interface used for testing.
 */
public class JSMTest extends AJSM {

    /**
     * Constructor.
     */
    public JSMTest(JSEvaluator jsEvaluator, FrmMdcApp frmMdcApp, JSMEventListener jsmEventListener) {
        super(jsEvaluator, frmMdcApp, jsmEventListener);
    }

    /**
     * Shows a message (popup alert) and then executes a callback function.
     *
     * @param message the message to be showed in the popup
     * @param callbackUid the uid passed to MDCCallback once the popup has been confirmed
     */
    @JavascriptInterface
    public void message(String message, final String callbackUid) {
        // Read before posting, so the lambda uses this reference when it runs.
        FrmMdcApp frmMdcAppContext = super.getFrmMdcApp();

        // Run on UI thread
        frmMdcAppContext.runOnUiThread(() -> {

            // Only onPositiveButton is overridden here, so the callback is triggered only from
            // that button.
            frmMdcAppContext.showDialog(message, "ok", new MessageDialog.DialogCallback() {
                @Override
                public void onPositiveButton(String result) {
                    // A null, empty or blank uid still shows the dialog but skips the callback;
                    // for example, "  " trims to empty.
                    if (callbackUid != null && !StringUtils.trim(callbackUid).isEmpty()) {

                        JSEvaluator jsEvaluator = getEvaluator();
                        if (jsEvaluator != null) {
                            // The uid is wrapped in single quotes so it reaches JavaScript as a
                            // string literal, so abc becomes 'abc'. getCurrentQuestion() is used
                            // without a null check, so a current question must exist when the
                            // button is pressed.
                            jsEvaluator.callFunction("MDCCallback", null, "'" + callbackUid + "'", String.valueOf(AppDataCollection.getInstance().getCurrentQuestion().getIdd()), "1", "2");
                        }
                    }
                }
            });

        });

    }

    /**
     * The name used as the source label for this class's script interface.
     */
    public static final String getName() {
        return "JSMTest";
    }

}
