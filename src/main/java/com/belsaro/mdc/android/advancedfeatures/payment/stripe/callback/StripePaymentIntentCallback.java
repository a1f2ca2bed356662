/*
 * Public listener whose success passes no PaymentIntent, unlike SCPaymentIntentCallback.
 */
package com.belsaro.mdc.android.advancedfeatures.payment.stripe.callback;

/**
 * Result of MdcStripe.getPaymentIntent: ready to pay, or the error.
 */
public interface StripePaymentIntentCallback {
	void onSuccess();
	void onFailure(String error);
}
