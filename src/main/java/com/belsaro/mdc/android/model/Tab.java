/*
 * Plain value holder for one tab of a tab bar, built once through its constructor and read through
 * getters. It has no behaviour beyond carrying the row, so the meaning of the custom fields lies
 * with the code that reads them.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

/**
 * One entry (idt) of a tab bar (idtb): its name, image and ten custom text fields.
 */
public class Tab extends JSONModel {

	private static final long serialVersionUID = -4883985230497001270L;

	private String custom1;
	private String custom10;
	private String custom2;
	private String custom3;
	private String custom4;
	private String custom5;
	private String custom6;
	private String custom7;
	private String custom8;
	private String custom9;
	private String img;
	private String tabname;
	private int idt;
	private int idtb;

	/**
	 * Parameter order follows the table's columns, with custom10 straight after custom1.
	 */
	public Tab(String custom1, String custom10, String custom2, String custom3, String custom4, String custom5,
			String custom6, String custom7, String custom8, String custom9, String img, String tabname, int idt, int idtb) {
		// Values are stored as given, with no null checks. Because custom10 is the second argument
		// and both are String, swapping it with custom2 by position still compiles without
		// warning.
		this.custom1 = custom1;
		this.custom10 = custom10;
		this.custom2 = custom2;
		this.custom3 = custom3;
		this.custom4 = custom4;
		this.custom5 = custom5;
		this.custom6 = custom6;
		this.custom7 = custom7;
		this.custom8 = custom8;
		this.custom9 = custom9;
		this.img = img;
		this.tabname = tabname;
		this.idt = idt;
		this.idtb = idtb;
	}

	public String getCustom1() { return custom1; }
	public String getCustom10() { return custom10; }
	public String getCustom2() { return custom2; }
	public String getCustom3() { return custom3; }
	public String getCustom4() { return custom4; }
	public String getCustom5() { return custom5; }
	public String getCustom6() { return custom6; }
	public String getCustom7() { return custom7; }
	public String getCustom8() { return custom8; }
	public String getCustom9() { return custom9; }
	public String getImg() { return img; }
	public String getTabname() { return tabname; }
	public int getIdt() { return idt; }
	public int getIdtb() { return idtb; }

	@Override
	public String toString() {
		// Only the ids and the name are printed; the image and custom fields are left out.
		return "Tab [idtb=" + idtb + ", idt=" + idt + ", tabname=" + tabname + "]";
	}
}
