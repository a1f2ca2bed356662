/*
 * Immutable triple of field name, value and type constant. Every value is a string, so checkbox
 * states and image paths are carried as text.
 */
package com.belsaro.mdc.android.advancedfeatures.pdf;

/**
 * A value the summary script puts into a form field of the PDF template: the field name, the
 * value and how it is set (TYPE_TEXT: the text; TYPE_CHECKBOX: "true"/"1"/"yes" ticks the box,
 * anything else clears it; TYPE_IMAGE: the path of an image file drawn inside the field's box).
 */
public class PdfField {

	/**
	 * The constructor does not check type against these three constants; any int is stored as
	 * given.
	 */
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_CHECKBOX = 1;
	public static final int TYPE_IMAGE = 2;

	private final String name;
	private final String value;
	private final int type;

	public PdfField(String name, String value, int type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}

	public String getName() { return name; }
	public String getValue() { return value; }
	public int getType() { return type; }
}
