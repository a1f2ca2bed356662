/*
 * Package-private reply listener. The PaymentIntent on success is marked nullable and must be
 * checked; the error string is marked non-null.
 */
package com.belsaro.mdc.android.advancedfeatures.payment.stripe;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.stripe.android.model.PaymentIntent;

/**
 * Reply of the payment backend's createPaymentIntent.
 */
interface SCPaymentIntentCallback {
	void onSuccess(@Nullable PaymentIntent paymentIntent);
	void onFailure(@NonNull String error);
}
