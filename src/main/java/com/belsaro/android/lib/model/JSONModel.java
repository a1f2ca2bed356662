/*
 * Subclasses inherit toJson and toString from one shared Gson. toJson(this) walks the runtime
 * class, so subclass fields are written.
 */
package com.belsaro.android.lib.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Base of the models exchanged as JSON: Gson writes and reads every non-transient field. Models
 * are Serializable too (the app passes them between forms in Bundles, e.g. TabGen lists).
 */
public abstract class JSONModel implements Serializable {

	private static final Gson GSON = new Gson();

	public String toJson() {
		return GSON.toJson(this);
	}

	/**
	 * Returns null for a null or empty text; malformed JSON throws Gson's JsonSyntaxException.
	 */
	public static <T> T fromJson(String json, Class<T> classOfT) {
		// Static, so the target class must be given explicitly; it need not extend JSONModel.
		return GSON.fromJson(json, classOfT);
	}

	@Override
	public String toString() {
		return toJson();
	}
}
