// Stand-in for the Stripe Android SDK's com.stripe.android.model.PaymentMethodCreateParams (payments: a plain
// stand-in): the app only passes it through to ConfirmPaymentIntentParams.
package com.stripe.android.model;

public final class PaymentMethodCreateParams {

    /**
     * Private and the only constructor, so nothing can build one; Stripe's class is built with its
     * static create methods.
     */
    private PaymentMethodCreateParams() {
    }
}
