/*
 * Carries one per-question extension row of a TabGen record. The constructor sets every value once
 * and the getters only read them back; getDefValue is the only getter that replaces a null, with
 * "".
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Per-question data of one TabGen record (tabname, reckey): the default value the record takes in
 * question idd, and flags. A row with idd -1 applies to every question listed in flag5 as
 * "|idd|".
 */
public class TabGenExt extends JSONModel {

	private static final long serialVersionUID = -3986213340853262318L;

	private String tabname;
	private String reckey;
	private int idd;
	/**
	 * May be null as stored; read it through getDefValue to get "" instead.
	 */
	private String defvalue;
	private int flag1;
	private int flag2;
	private int flag3;
	private String flag4;
	private String flag5;

	/**
	 * Stores all values as given, without checks.
	 */
	public TabGenExt(String tabname, String reckey, int idd, String defvalue,
			int flag1, int flag2, int flag3, String flag4, String flag5) {
		this.tabname = tabname;
		this.reckey = reckey;
		this.idd = idd;
		this.defvalue = defvalue;
		this.flag1 = flag1;
		this.flag2 = flag2;
		this.flag3 = flag3;
		this.flag4 = flag4;
		this.flag5 = flag5;
	}

	public String getTabName() { return tabname; }

	/** The key (reckey) of the TabGen record. */
	public String getKey() { return reckey; }

	public int getIdd() { return idd; }

	/** Never null. */
	public String getDefValue() { return defvalue != null ? defvalue : ""; }

	public int getFlag1() { return flag1; }
	public int getFlag2() { return flag2; }
	public int getFlag3() { return flag3; }
	public String getFlag4() { return flag4; }
	public String getFlag5() { return flag5; }

	@Override
	public String toString() {
		// Prints the raw defvalue, so a null shows as "null" here, unlike getDefValue.
		return "TabGenExt [tabname=" + tabname + ", reckey=" + reckey + ", idd=" + idd + ", defvalue=" + defvalue + "]";
	}
}
