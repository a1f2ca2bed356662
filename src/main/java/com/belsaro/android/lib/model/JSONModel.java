package com.belsaro.android.lib.model;

import com.google.gson.Gson;

/**
 * Base of the models exchanged as JSON: Gson writes and reads every non-transient field.
 */
public abstract class JSONModel {

	private static final Gson GSON = new Gson();

	public String toJson() {
		return GSON.toJson(this);
	}

	/**
	 * Returns null for a null or empty text; malformed JSON throws Gson's JsonSyntaxException.
	 */
	public static <T> T fromJson(String json, Class<T> classOfT) {
		return GSON.fromJson(json, classOfT);
	}

	@Override
	public String toString() {
		return toJson();
	}
}
