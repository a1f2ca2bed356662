/*
 * Immutable value holding one sort position chosen on the device. Every field is set by the
 * constructor and only read back through getters. There are no checks on null keys or on the range
 * of the sort value.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Sort position, chosen on the device, of one TabGen record (reckey, tabname) in the lookup of a
 * question (idq, idd).
 */
public class TabGenLocalSortOrder extends JSONModel {

	private static final long serialVersionUID = 7731658306474409316L;

	private String ls_reckey;
	private String ls_tabname;
	private int ls_idd;
	private int ls_idq;
	/**
	 * Stored as given; the class never compares or validates it.
	 */
	private int ls_sortorder;

	public TabGenLocalSortOrder(String ls_reckey, String ls_tabname, int ls_idd, int ls_idq, int ls_sortorder) {
		this.ls_reckey = ls_reckey;
		this.ls_tabname = ls_tabname;
		this.ls_idd = ls_idd;
		this.ls_idq = ls_idq;
		this.ls_sortorder = ls_sortorder;
	}

	public String getLs_reckey() {
		return ls_reckey;
	}

	public String getLs_tabname() {
		return ls_tabname;
	}

	public int getLs_idd() {
		return ls_idd;
	}

	public int getLs_idq() {
		return ls_idq;
	}

	public int getLs_sortorder() {
		return ls_sortorder;
	}

	@Override
	public String toString() {
		// Lists all five fields, so log lines for the same record in different questions can be
		// told apart.
		return "TabGenLocalSortOrder [ls_reckey=" + ls_reckey + ", ls_tabname=" + ls_tabname + ", ls_idd=" + ls_idd
				+ ", ls_idq=" + ls_idq + ", ls_sortorder=" + ls_sortorder + "]";
	}
}
