/*
 * Immutable, Serializable card summary set once in the constructor, so it can be put into an
 * Intent or Bundle.
 */
package com.belsaro.mdc.android.advancedfeatures.payment.stripe.model;

import java.io.Serializable;

/**
 * A saved card of the paying customer as shown for choosing it.
 */
public class PaymentCard implements Serializable {

	private final String id;
	private final String brand;
	private final String country;
	private final int expMonth;
	private final int expYear;
	/**
	 * Only the last four digits are held; there is no field for the full card number.
	 */
	private final String last4;

	public PaymentCard(String id, String brand, String country, int expMonth, int expYear, String last4) {
		this.id = id;
		this.brand = brand;
		this.country = country;
		this.expMonth = expMonth;
		this.expYear = expYear;
		this.last4 = last4;
	}

	public String getId() { return id; }
	public String getBrand() { return brand; }
	public String getCountry() { return country; }
	public int getExpMonth() { return expMonth; }
	public int getExpYear() { return expYear; }
	public String getLast4() { return last4; }
}
