/*
 * Public listener whose success carries PaymentCard values, the serializable card type, rather
 * than the backend's ModelCustomerCard.
 */
package com.belsaro.mdc.android.advancedfeatures.payment.stripe.callback;

import com.belsaro.mdc.android.advancedfeatures.payment.stripe.model.PaymentCard;

import java.util.List;

/**
 * Result of MdcStripe.createCustomer: the customer's saved cards, or the error.
 */
public interface StripeCreateCustomerCallback {
	void onSuccess(List<PaymentCard> paymentCards);
	void onFailure(String error);
}
