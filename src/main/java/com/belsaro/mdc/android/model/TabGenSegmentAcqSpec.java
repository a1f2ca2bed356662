/*
 * Plain holder with a no-argument constructor and field defaults, and no setters. A field spec
 * read without keys is therefore optional, visible, editable and has no range limit.
 */
package com.belsaro.mdc.android.model;

import java.io.Serializable;

/**
 * Record-specific settings of one acquisition field (idAcq), read with Gson from the JSON array of
 * a record's ACQSPECS segment. They replace the field's own required, visible, read-only, min/max
 * and description; a key missing from the JSON keeps the default set here.
 */
public class TabGenSegmentAcqSpec implements Serializable {

	private static final long serialVersionUID = 8312730163514873094L;

	private int idAcq = 0;
	private boolean required = false;
	private boolean visible = true;
	private boolean readonly = false;
	/**
	 * With no min or max in the JSON, the range covers all finite doubles: -Double.MAX_VALUE is
	 * the most negative finite value, unlike Double.MIN_VALUE, which is the smallest positive one.
	 */
	private double min = -1 * Double.MAX_VALUE;
	private double max = Double.MAX_VALUE;
	private String descrizione = "";

	public TabGenSegmentAcqSpec() {
	}

	public int getIdAcq() { return idAcq; }
	public boolean isRequired() { return required; }
	public boolean isVisible() { return visible; }
	public boolean isReadonly() { return readonly; }
	public double getMin() { return min; }
	public double getMax() { return max; }
	/**
	 * Returns "" in place of a null descrizione.
	 */
	public String getDescrizione() { return descrizione != null ? descrizione : ""; }
}
