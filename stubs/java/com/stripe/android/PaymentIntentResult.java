// Stand-in for the Stripe Android SDK's com.stripe.android.PaymentIntentResult (payments: a
// plain stand-in): the confirmed payment intent handed to ApiResultCallback.onSuccess.
package com.stripe.android;

import com.stripe.android.model.PaymentIntent;

public final class PaymentIntentResult {

    private final PaymentIntent intent;

    PaymentIntentResult(PaymentIntent intent) {
        this.intent = intent;
    }

    public PaymentIntent getIntent() {
        return intent;
    }
}
