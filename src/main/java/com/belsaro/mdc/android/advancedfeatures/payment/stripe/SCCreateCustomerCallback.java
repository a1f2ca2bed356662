/*
 * Package-private reply listener. Success may carry null customer data, so check it before reading
 * the id or cards.
 */
package com.belsaro.mdc.android.advancedfeatures.payment.stripe;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Reply of the payment backend's createCustomer.
 */
interface SCCreateCustomerCallback {
	void onSuccess(@Nullable ModelCustomerData customerData);
	void onFailure(@NonNull String error);
}
