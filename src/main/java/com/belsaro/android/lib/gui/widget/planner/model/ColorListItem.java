/*
 * Immutable name and colour pair; toString returns the name, so a list adapter that shows items
 * through toString displays the name.
 */
package com.belsaro.android.lib.gui.widget.planner.model;

/**
 * A named colour offered for new events.
 */
public class ColorListItem {

	private final String mName;
	private final int mColor;

	public ColorListItem(String name, int color) {
		mName = name;
		mColor = color;
	}

	public String getName() {
		return mName;
	}

	public int getColor() {
		return mColor;
	}

	@Override
	public String toString() {
		return mName;
	}
}
