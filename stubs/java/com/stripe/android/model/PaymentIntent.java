// Stand-in for the Stripe Android SDK's com.stripe.android.model.PaymentIntent (payments: a
// plain stand-in): read from the payment-intent JSON the app's payments server returns
// (PaymentIntent.Companion.fromJson, as the code calls it).
package com.stripe.android.model;

import org.json.JSONObject;

public final class PaymentIntent {

    public static final Companion Companion = new Companion();

    private final String clientSecret;
    private final String status;

    private PaymentIntent(String clientSecret, String status) {
        this.clientSecret = clientSecret;
        this.status = status;
    }

    /** The intent as a confirmed payment reports it (used by the stand-in Stripe under a test's control). */
    public static PaymentIntent succeeded(String clientSecret) {
        return new PaymentIntent(clientSecret, "succeeded");
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getStatus() {
        return status;
    }

    public static final class Companion {

        private Companion() {
        }

        /** Null when there is no JSON object. */
        public PaymentIntent fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            // Reads only client_secret and status; the SDK parser also fills id, amount, currency
            // and other intent fields.
            return new PaymentIntent(json.optString("client_secret", null), json.optString("status", null));
        }
    }
}
