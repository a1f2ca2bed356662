/*
 * Immutable, Serializable description of one item list. CalendarViewEvent uses instances as map
 * keys, and equals and hashCode are not overridden. So the same instance must be used both to
 * store an event's items and to read them back.
 */
package com.belsaro.android.lib.gui.widget.planner.model;

import java.io.Serializable;

/**
 * Definition of a list of items an event can carry: the list's type (a lookup table name, or the
 * id of a free item list), its title, whether an item is required, whether the list can be
 * searched, whether several items may be chosen, whether an item has a detail to open, and its
 * kind.
 */
public class ItemDef implements Serializable {

	public enum Type {
		TABLE_DATA,
		FREE_DATA
	}

	/**
	 * A string id (a table name or a free list id); not to be confused with the enum kind held in
	 * mItemType.
	 */
	private final String mType;
	private final String mTitle;
	private final boolean mRequired;
	private final boolean mSearchable;
	private final boolean mMultiSelection;
	private final boolean mHasDetail;
	private final Type mItemType;

	/**
	 * Four booleans in a row (required, searchable, multiSelection, hasDetail), so swapped
	 * arguments still compile.
	 */
	public ItemDef(String type, String title, boolean required, boolean searchable, boolean multiSelection,
				   boolean hasDetail, Type itemType) {
		mType = type;
		mTitle = title;
		mRequired = required;
		mSearchable = searchable;
		mMultiSelection = multiSelection;
		mHasDetail = hasDetail;
		mItemType = itemType;
	}

	public String getType() {
		return mType;
	}

	public String getTitle() {
		return mTitle;
	}

	public boolean isRequired() {
		return mRequired;
	}

	public boolean isSearchable() {
		return mSearchable;
	}

	public boolean isMultiSelection() {
		return mMultiSelection;
	}

	public boolean hasDetail() {
		return mHasDetail;
	}

	public Type getItemType() {
		return mItemType;
	}
}
