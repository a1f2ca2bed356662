// Stand-in for the Stripe Android SDK's com.stripe.android.Stripe (payments: a plain
// stand-in that answers unpaid): confirmPayment opens no payment screen and reaches no payment service, and
// onPaymentResult reports the payment as not completed. Only a test's own call to setTestPaymentSucceeds(true)
// makes it report the confirmed intent as paid.
package com.stripe.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;

public class Stripe {

    private static volatile boolean testPaymentSucceeds = false;

    private ConfirmPaymentIntentParams lastConfirmParams = null;

    public Stripe(Context context, String publishableKey) {
    }

    /** For tests only: whether a confirmed payment is then reported as paid. */
    public static void setTestPaymentSucceeds(boolean succeeds) {
        testPaymentSucceeds = succeeds;
    }

    public void confirmPayment(Activity activity, ConfirmPaymentIntentParams confirmParams) {
        // Only records the params; the SDK starts the confirmation itself.
        lastConfirmParams = confirmParams;
    }

    /**
     * Always true whatever requestCode is, unlike the SDK, which returns false for other codes.
     */
    public boolean onPaymentResult(int requestCode, Intent data, ApiResultCallback<PaymentIntentResult> callback) {
        if (testPaymentSucceeds && lastConfirmParams != null) {
            callback.onSuccess(new PaymentIntentResult(
                    PaymentIntent.succeeded(lastConfirmParams.getClientSecret())));
        } else {
            callback.onError(new Exception("Payment not completed: no payment service in this build"));
        }
        return true;
    }
}
