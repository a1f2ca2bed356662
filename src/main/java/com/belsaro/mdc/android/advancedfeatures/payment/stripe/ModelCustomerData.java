/*
 * One class for both directions. Setters cover the fields sent to createCustomer, and getters
 * cover the id and cards that come back. Name, surname and email have no getters, so they cannot
 * be read back.
 */
package com.belsaro.mdc.android.advancedfeatures.payment.stripe;

import com.belsaro.android.lib.model.JSONModel;

import java.util.List;

/**
 * Customer of the payment backend: sent with name, surname and e-mail to createCustomer, and
 * returned with its id and saved cards.
 */
public class ModelCustomerData extends JSONModel {

	private String id;
	private String name;
	private String surname;
	private String email;
	private List<ModelCustomerCard> cards;

	public String getId() { return id; }
	public List<ModelCustomerCard> getCards() { return cards; }

	public void setName(String name) { this.name = name; }
	public void setSurname(String surname) { this.surname = surname; }
	public void setEmail(String email) { this.email = email; }
}
