/*
 * Carries one category name; a null category becomes "" in the constructor, so getCategory never
 * returns null.
 */
package com.belsaro.mdc.android.model.eventbus;

/**
 * Posted when config parameters of a category (e.g. a BEACON category) have changed.
 */
public class ChangedAppConfigEvent {

	private String mCategory;

	public ChangedAppConfigEvent(String category) {
		mCategory = (category != null) ? category : "";
	}

	public String getCategory() {
		return mCategory;
	}

	@Override
	public String toString() {
		return "ChangedAppConfigEvent [category=" + mCategory + "]";
	}

}
