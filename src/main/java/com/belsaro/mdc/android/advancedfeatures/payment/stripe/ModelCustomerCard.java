/*
 * Read-only card data with no setters or constructor arguments. Its values come from deserializing
 * the backend's reply, and expiry month and year stay separate ints.
 */
package com.belsaro.mdc.android.advancedfeatures.payment.stripe;

/**
 * A saved card in the payment backend's customer reply.
 */
public class ModelCustomerCard {

	private String id;
	private String brand;
	private String country;
	private int expMonth;
	private int expYear;
	private String last4;

	public String getId() { return id; }
	public String getBrand() { return brand; }
	public String getCountry() { return country; }
	public int getExpMonth() { return expMonth; }
	public int getExpYear() { return expYear; }
	public String getLast4() { return last4; }
}
