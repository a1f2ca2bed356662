/*
 * Holds the three columns of one stored row unchanged and without setters; data stays raw text, so
 * any JSON decoding happens in the code that reads or writes it by pkey and ptype.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

/**
 * A data-collection value kept across restarts: JSON data stored under a key (pkey) and a type
 * (ptype).
 */
public class DcPersistence extends JSONModel {

	private static final long serialVersionUID = -3052931127402384650L;

	private String data;
	private String pkey;
	private String ptype;

	public DcPersistence(String data, String pkey, String ptype) {
		this.data = data;
		this.pkey = pkey;
		this.ptype = ptype;
	}

	public String getData() {
		return data;
	}

	public String getPkey() {
		return pkey;
	}

	public String getPtype() {
		return ptype;
	}

	@Override
	public String toString() {
		return "DcPersistence [pkey=" + pkey + ", ptype=" + ptype + ", data=" + data + "]";
	}
}
