/*
 * Holds one row of a name-value parameter table with spare columns, identified by paramcategory
 * and paramname. Every field has a public getter and setter, so subclasses and callers can fill a
 * row step by step after the empty constructor or all at once through the full one. The empty
 * constructor leaves no field null: text is "" and numbers are 0. Nothing here checks or
 * interprets the values; any meaning of the custom columns is given by the code that sets and
 * reads them.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Generic parameter row: a value stored under a category and a name, with five text, three long
 * and two decimal custom fields. Typed parameters (last access, last sync, custom icon) extend it.
 */
public class ParamTable extends JSONModel {

	private static final long serialVersionUID = -6421734960416370651L;

	private String custom1;
	private String custom2;
	private String custom3;
	private String custom4;
	private String custom5;
	private String paramcategory;
	private String paramname;
	private String paramvalue;
	/**
	 * custom6 to custom8 are whole numbers and custom9 and custom10 decimals, matching the long
	 * and double setters below.
	 */
	private long custom6;
	private long custom7;
	private long custom8;
	private double custom10;
	private double custom9;

	/**
	 * An empty parameter: every text field is "" and every number 0.
	 */
	public ParamTable() {
		// The last two zeros go to custom10 and then custom9, following the full constructor's
		// order.
		this("", "", "", "", "", "", "", "", 0, 0, 0, 0, 0);
	}

	/**
	 * Parameter order follows the table's columns, so custom10 comes before custom9.
	 */
	public ParamTable(String custom1, String custom2, String custom3, String custom4, String custom5,
			String paramcategory, String paramname, String paramvalue,
			long custom6, long custom7, long custom8, double custom10, double custom9) {
		this.custom1 = custom1;
		this.custom2 = custom2;
		this.custom3 = custom3;
		this.custom4 = custom4;
		this.custom5 = custom5;
		this.paramcategory = paramcategory;
		this.paramname = paramname;
		this.paramvalue = paramvalue;
		this.custom6 = custom6;
		this.custom7 = custom7;
		this.custom8 = custom8;
		// custom10 is assigned before custom9 to mirror the parameter list; passing values in
		// numeric order would swap them, e.g. (..., 1.5, 2.5) gives custom10 = 1.5 and custom9 =
		// 2.5.
		this.custom10 = custom10;
		this.custom9 = custom9;
	}

	public String getCustom1() { return custom1; }
	public void setCustom1(String custom1) { this.custom1 = custom1; }

	public String getCustom2() { return custom2; }
	public void setCustom2(String custom2) { this.custom2 = custom2; }

	public String getCustom3() { return custom3; }
	public void setCustom3(String custom3) { this.custom3 = custom3; }

	public String getCustom4() { return custom4; }
	public void setCustom4(String custom4) { this.custom4 = custom4; }

	public String getCustom5() { return custom5; }
	public void setCustom5(String custom5) { this.custom5 = custom5; }

	public String getParamcategory() { return paramcategory; }
	public void setParamcategory(String paramcategory) { this.paramcategory = paramcategory; }

	public String getParamname() { return paramname; }
	public void setParamname(String paramname) { this.paramname = paramname; }

	public String getParamvalue() { return paramvalue; }
	public void setParamvalue(String paramvalue) { this.paramvalue = paramvalue; }

	public long getCustom6() { return custom6; }
	public void setCustom6(long custom6) { this.custom6 = custom6; }

	public long getCustom7() { return custom7; }
	public void setCustom7(long custom7) { this.custom7 = custom7; }

	public long getCustom8() { return custom8; }
	public void setCustom8(long custom8) { this.custom8 = custom8; }

	public double getCustom9() { return custom9; }
	public void setCustom9(double custom9) { this.custom9 = custom9; }

	public double getCustom10() { return custom10; }
	public void setCustom10(double custom10) { this.custom10 = custom10; }

	@Override
	public String toString() {
		// Prints custom9 before custom10, the reverse of the constructor order.
		return "ParamTable [paramcategory=" + paramcategory + ", paramname=" + paramname + ", paramvalue=" + paramvalue
				+ ", custom1=" + custom1 + ", custom2=" + custom2 + ", custom3=" + custom3 + ", custom4=" + custom4
				+ ", custom5=" + custom5 + ", custom6=" + custom6 + ", custom7=" + custom7 + ", custom8=" + custom8
				+ ", custom9=" + custom9 + ", custom10=" + custom10 + "]";
	}
}
