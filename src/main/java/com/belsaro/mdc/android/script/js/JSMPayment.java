/*
 * Starts a payment from WebView JavaScript. payWithStripe takes the logged-in user's name, surname
 * and email from AppLogin, packs them with the transaction id, amount and currency into a Bundle
 * and opens FrmPaymentStripe with it. The class also carries the same waiting-dialog and message
 * helpers as the IoT module.
 */
package com.belsaro.mdc.android.script.js;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.belsaro.android.lib.R;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.gui.FrmPaymentStripe;
import com.belsaro.mdc.android.gui.dialog.MessageDialog;
import com.belsaro.mdc.android.gui.dialog.progressdialog.ProgressDialog;
import com.belsaro.mdc.android.gui.mdcapp.FrmMdcApp;
import com.belsaro.mdc.android.script.core.JSEvaluator;
import com.belsaro.mdc.android.script.event.JSMEventListener;

import org.apache.commons.lang3.StringUtils;

public class JSMPayment extends AJSM {


    public JSMPayment(final JSEvaluator jsEvaluator, final FrmMdcApp frmMdcApp, final JSMEventListener listener) {
        super(jsEvaluator, frmMdcApp, listener);
    }



    @JavascriptInterface
    public void payWithStripe(final String transactionId, final long amount, final String currency) {

        AppLogin.UserParams userParams = AppLogin.getInstance().getUserParams();
        String email = userParams.getEmail();
        // StringUtils.isEmpty treats null and an empty string alike, so a user without an email is
        // identified by the server user name instead.
        if(StringUtils.isEmpty(email)){
            email = userParams.getServerUser();
        }

        // Build bundle
        Bundle bundle = new Bundle();
        bundle.putString("FRM_IN_TRANSACTION_ID", transactionId);
        bundle.putString("FRM_IN_KEY_CUSTOMER_NAME", userParams.getName());
        bundle.putString("FRM_IN_KEY_CUSTOMER_SURNAME", userParams.getSurname());
        bundle.putString("FRM_IN_KEY_CUSTOMER_EMAIL", email);
        // The key names the amount in cents, and the value is passed through unchanged, so no
        // conversion happens here.
        bundle.putLong("FRM_IN_KEY_AMOUNT_CENT", amount);
        bundle.putString("FRM_IN_KEY_CURRENCY", currency);

        // Show form
        getFrmMdcApp().showForm(FrmPaymentStripe.class, 12950, bundle, true, false, null);
    }



    private void hideWaitingDialog(){
        ProgressDialog.dismissWaitingDialog();
    }



    private void showWaitingDialog(){
        ProgressDialog.showWaitingDialog(getFrmMdcApp());
    }



    /**
     * msgShowType 1 opens a dialog with an OK button and 2 shows a toast, with any toast failure
     * swallowed; any other value shows nothing.
     */
    private void showMessage(final int msgShowType, final String message){

        if(msgShowType == 1){
            MessageDialog.showDialog(getFrmMdcApp(), "", message, getResources().getString(R.string.ok), "", "", 0, 0, null);
        } else if(msgShowType == 2){
            try {
                getFrmMdcApp().showToast(message);
            } catch (Exception e) {
                // Nothing to do
            }
        }
    }



    public static final String getName(){
        return "JSMPayment";
    }
}
