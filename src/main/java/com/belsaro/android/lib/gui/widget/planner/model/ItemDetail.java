/*
 * Immutable key and text pair, Serializable like ItemDef. toString yields the description for
 * display, and with no equals or hashCode, two details with the same key stay distinct.
 */
package com.belsaro.android.lib.gui.widget.planner.model;

import java.io.Serializable;

/**
 * One item that can be attached to an event: its key and the text shown.
 */
public class ItemDetail implements Serializable {

	private final String mKey;
	private final String mDescription;

	public ItemDetail(String key, String description) {
		mKey = key;
		mDescription = description;
	}

	public String getKey() {
		return mKey;
	}

	public String getDescription() {
		return mDescription;
	}

	@Override
	public String toString() {
		return mDescription;
	}
}
