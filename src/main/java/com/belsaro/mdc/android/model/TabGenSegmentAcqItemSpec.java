/*
 * Plain holder with a no-argument constructor and field defaults, so an item spec read from JSON
 * is visible, optional and editable unless the JSON says otherwise; there are no setters.
 */
package com.belsaro.mdc.android.model;

import java.io.Serializable;

/**
 * Record-specific settings of one answer item (idi) of an acquisition question, read with Gson
 * from the JSON array of a record's ACQITEMSPECS segment. A key missing from the JSON keeps the
 * default set here.
 */
public class TabGenSegmentAcqItemSpec implements Serializable {

	private static final long serialVersionUID = -716054413683935471L;

	/**
	 * Stays 0 when the JSON has no idi key.
	 */
	private int idi = 0;
	private boolean required = false;
	private boolean visible = true;
	private boolean readonly = false;
	private String descrizione = "";

	public TabGenSegmentAcqItemSpec() {
	}

	public int getIdi() { return idi; }
	public boolean isRequired() { return required; }
	public boolean isVisible() { return visible; }
	public boolean isReadonly() { return readonly; }
	/**
	 * Returns "" in place of a null descrizione, so callers never get null.
	 */
	public String getDescrizione() { return descrizione != null ? descrizione : ""; }
}
