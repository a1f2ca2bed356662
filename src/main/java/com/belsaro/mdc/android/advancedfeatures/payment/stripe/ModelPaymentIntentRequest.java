/*
 * Write-only request body with setters and no getters, so its fields are read only by
 * serialization.
 */
package com.belsaro.mdc.android.advancedfeatures.payment.stripe;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Request of createPaymentIntent: customer, amount in the smallest currency unit, currency and
 * the caller's transaction id.
 */
public class ModelPaymentIntentRequest extends JSONModel {

	private String transactionId;
	private String customerId;
	/**
	 * A long in the smallest currency unit: 12.50 in a two-decimal currency is sent as 1250.
	 */
	private long amount;
	private String currency;

	public void setTransactionId(String transactionId) { this.transactionId = transactionId; }
	public void setCustomerId(String customerId) { this.customerId = customerId; }
	public void setAmount(long amount) { this.amount = amount; }
	public void setCurrency(String currency) { this.currency = currency; }
}
