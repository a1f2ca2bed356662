/*
 * Thumbnail settings with field defaults and no setters. getStyle turns the stored int code into
 * the RowButtonStyle enum of QLookupListButton, and the other getters return the raw values.
 */
package com.belsaro.mdc.android.model.specs;

import com.belsaro.mdc.android.model.specs.QLookupListButton.RowButtonStyle;

import java.io.Serializable;

/**
 * Letter thumbnail drawn in the rows of a lookup list: its size in dp, style (1 round, 2 rect,
 * 3 round rect, as for {@link QLookupListButton}) and corner radius. Read with Gson; a missing key
 * keeps the default set here.
 */
public class QLookupListThumbnail implements Serializable {

	private static final long serialVersionUID = -1473203367010526104L;

	/**
	 * Local copies of the style codes; the JSON must use these same numbers.
	 */
	private static final int STYLE_ROUND = 1;
	private static final int STYLE_RECT = 2;
	private static final int STYLE_ROUNDRECT = 3;

	/**
	 * Values used when a key is missing: size 40, round style and radius 0.
	 */
	private int size = 40;
	private int style = STYLE_ROUND;
	private int radius = 0;

	public QLookupListThumbnail() {
	}

	public int getSize() {
		return size;
	}

	/** Round for an unknown style code. */
	public RowButtonStyle getStyle() {
		// Example: style 3 gives ROUNDRECT, while 0, 4 or a negative code fall back to ROUND, the
		// same as a missing key.
		switch (style) {
			case STYLE_RECT:
				return RowButtonStyle.RECT;
			case STYLE_ROUNDRECT:
				return RowButtonStyle.ROUNDRECT;
			default:
				return RowButtonStyle.ROUND;
		}
	}

	public int getRadius() {
		return radius;
	}
}
