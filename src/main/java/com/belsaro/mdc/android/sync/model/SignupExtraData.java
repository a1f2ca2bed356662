/*
 * Has no fields of its own; its static fromJson turns a Gson tree back into JSON text and parses
 * that text with the string fromJson it inherits.
 */
package com.belsaro.mdc.android.sync.model;

import com.google.gson.JsonElement;
import com.belsaro.android.lib.model.JSONModel;

/**
 * Extra data of a signup answer, or of the data member of a refused signup (RespError.data);
 * the app only passes it on and logs it.
 */
public class SignupExtraData extends JSONModel {

	/**
	 * Reads the model from a JSON tree (RespError.data); null for a null tree.
	 */
	public static <T> T fromJson(JsonElement json, Class<T> classOfT) {
		return json == null ? null : fromJson(json.toString(), classOfT);
	}
}
