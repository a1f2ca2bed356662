/*
 * Immutable pair of name and value, set once in the constructor; neither is checked, so both may
 * be null and toString then prints "null".
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

/**
 * One row of the server's config table: a parameter name and its value.
 */
public class Config extends JSONModel {

	private static final long serialVersionUID = 2154190312651370514L;

	private String key;
	private String value;

	public Config(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "Config [key=" + key + ", value=" + value + "]";
	}
}
