// Stand-in for the Stripe Android SDK's com.stripe.android.model.ConfirmPaymentIntentParams (payments: a plain
// stand-in): what a payment confirmation carries.
package com.stripe.android.model;

public final class ConfirmPaymentIntentParams {

    private final String clientSecret;

    private ConfirmPaymentIntentParams(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public static ConfirmPaymentIntentParams createWithPaymentMethodCreateParams(
            PaymentMethodCreateParams paymentMethodCreateParams, String clientSecret, String returnUrl,
            boolean savePaymentMethod) {
        // Keeps only clientSecret; the SDK also keeps payment method, returnUrl and save flag.
        return new ConfirmPaymentIntentParams(clientSecret);
    }

    public static ConfirmPaymentIntentParams createWithPaymentMethodId(String paymentMethodId, String clientSecret) {
        return new ConfirmPaymentIntentParams(clientSecret);
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
