/*
 * Holds one TabGen table definition: its identity, flag columns, key-field index and twenty field
 * labels. The constructor sets all of them once, and they are mostly read back through getters.
 * getDescIdxField maps a 1-based field number to the matching label so callers can loop over
 * fields, and hasMoreOneFields builds on it to count labelled fields. The integer flags become
 * booleans through exact comparisons with 1. The text in flag5 is parsed again on every call by
 * getFlag5Option, which feeds the print title and subtitle getters.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Definition of a TabGen table (tabname): its description, the labels of its twenty fields
 * (descval01..descval20), the index of its key field and its flags. flag1 = 1 keeps a record from
 * being chosen twice in one answer, flag2 = 1 plays an alarm when a sync brings new records, flag3
 * > 0 makes the table a counter of the app list; flag5 holds print options as pipe-delimited
 * tokens "|PT:title|" and "|PST:subtitle|".
 */
public class TabGenDef extends JSONModel {

	private static final long serialVersionUID = 6672358512104371722L;

	private String tabname;
	private String tabdesc;
	private int flag1;
	private int flag2;
	private int flag3;
	private String flag4;
	private String flag5;
	/**
	 * 1-based number of the field that holds the record key, in the same numbering as
	 * getDescIdxField; it is stored as given and never checked against 1..20 here.
	 */
	private int idxvalkey;
	/**
	 * Labels of fields 1..20; a null label, or one of only spaces, counts as an unused field in
	 * hasMoreOneFields.
	 */
	private String descval01;
	private String descval02;
	private String descval03;
	private String descval04;
	private String descval05;
	private String descval06;
	private String descval07;
	private String descval08;
	private String descval09;
	private String descval10;
	private String descval11;
	private String descval12;
	private String descval13;
	private String descval14;
	private String descval15;
	private String descval16;
	private String descval17;
	private String descval18;
	private String descval19;
	private String descval20;

	/**
	 * Takes every column in table order and stores each value as given, with no null checks, so
	 * tabdesc, flag5 and any label may be null; only the getters noted below replace a null.
	 */
	public TabGenDef(String tabname,
			String tabdesc,
			int flag1,
			int flag2,
			int flag3,
			String flag4,
			String flag5,
			int idxvalkey,
			String descval01,
			String descval02,
			String descval03,
			String descval04,
			String descval05,
			String descval06,
			String descval07,
			String descval08,
			String descval09,
			String descval10,
			String descval11,
			String descval12,
			String descval13,
			String descval14,
			String descval15,
			String descval16,
			String descval17,
			String descval18,
			String descval19,
			String descval20) {
		this.tabname = tabname;
		this.tabdesc = tabdesc;
		this.flag1 = flag1;
		this.flag2 = flag2;
		this.flag3 = flag3;
		this.flag4 = flag4;
		this.flag5 = flag5;
		this.idxvalkey = idxvalkey;
		this.descval01 = descval01;
		this.descval02 = descval02;
		this.descval03 = descval03;
		this.descval04 = descval04;
		this.descval05 = descval05;
		this.descval06 = descval06;
		this.descval07 = descval07;
		this.descval08 = descval08;
		this.descval09 = descval09;
		this.descval10 = descval10;
		this.descval11 = descval11;
		this.descval12 = descval12;
		this.descval13 = descval13;
		this.descval14 = descval14;
		this.descval15 = descval15;
		this.descval16 = descval16;
		this.descval17 = descval17;
		this.descval18 = descval18;
		this.descval19 = descval19;
		this.descval20 = descval20;
	}

	public String getTabName() { return tabname; }
	public String getTabDesc() { return tabdesc; }
	/**
	 * Only the description and the labels have setters; name, flags and key index keep the values
	 * passed to the constructor.
	 */
	public void setTabDesc(String tabdesc) { this.tabdesc = tabdesc; }
	/** Same as {@link #getTabDesc()}. */
	public String getTabDescripion() { return tabdesc; }
	public int getFlag1() { return flag1; }
	public int getFlag2() { return flag2; }
	public int getFlag3() { return flag3; }
	public String getFlag4() { return flag4; }
	public String getFlag5() { return flag5; }
	public int getIdxvalkey() { return idxvalkey; }

	public String getDescVal01() { return descval01; }
	public void setDescVal01(String descval) { this.descval01 = descval; }
	public String getDescVal02() { return descval02; }
	public void setDescVal02(String descval) { this.descval02 = descval; }
	public String getDescVal03() { return descval03; }
	public void setDescVal03(String descval) { this.descval03 = descval; }
	public String getDescVal04() { return descval04; }
	public void setDescVal04(String descval) { this.descval04 = descval; }
	public String getDescVal05() { return descval05; }
	public void setDescVal05(String descval) { this.descval05 = descval; }
	public String getDescVal06() { return descval06; }
	public void setDescVal06(String descval) { this.descval06 = descval; }
	public String getDescVal07() { return descval07; }
	public void setDescVal07(String descval) { this.descval07 = descval; }
	public String getDescVal08() { return descval08; }
	public void setDescVal08(String descval) { this.descval08 = descval; }
	public String getDescVal09() { return descval09; }
	public void setDescVal09(String descval) { this.descval09 = descval; }
	public String getDescVal10() { return descval10; }
	public void setDescVal10(String descval) { this.descval10 = descval; }
	public String getDescVal11() { return descval11; }
	public void setDescVal11(String descval) { this.descval11 = descval; }
	public String getDescVal12() { return descval12; }
	public void setDescVal12(String descval) { this.descval12 = descval; }
	public String getDescVal13() { return descval13; }
	public void setDescVal13(String descval) { this.descval13 = descval; }
	public String getDescVal14() { return descval14; }
	public void setDescVal14(String descval) { this.descval14 = descval; }
	public String getDescVal15() { return descval15; }
	public void setDescVal15(String descval) { this.descval15 = descval; }
	public String getDescVal16() { return descval16; }
	public void setDescVal16(String descval) { this.descval16 = descval; }
	public String getDescVal17() { return descval17; }
	public void setDescVal17(String descval) { this.descval17 = descval; }
	public String getDescVal18() { return descval18; }
	public void setDescVal18(String descval) { this.descval18 = descval; }
	public String getDescVal19() { return descval19; }
	public void setDescVal19(String descval) { this.descval19 = descval; }
	public String getDescVal20() { return descval20; }
	public void setDescVal20(String descval) { this.descval20 = descval; }

	/** The label of field idx (1..20), "" for any other index. */
	public String getDescIdxField(int idx) {
		// Numbers outside 1..20, including 0 and negatives, go to the default branch; a number in
		// range still returns null when that label was given as null.
		switch (idx) {
			case 1: return descval01;
			case 2: return descval02;
			case 3: return descval03;
			case 4: return descval04;
			case 5: return descval05;
			case 6: return descval06;
			case 7: return descval07;
			case 8: return descval08;
			case 9: return descval09;
			case 10: return descval10;
			case 11: return descval11;
			case 12: return descval12;
			case 13: return descval13;
			case 14: return descval14;
			case 15: return descval15;
			case 16: return descval16;
			case 17: return descval17;
			case 18: return descval18;
			case 19: return descval19;
			case 20: return descval20;
			default: return "";
		}
	}

	/** True when more than one field has a label, so a record has details worth showing. */
	public boolean hasMoreOneFields() {
		// The loop reads labels through getDescIdxField up to TabGen.MAX_FIELD_COUNT, so any
		// number above 20 reads as "". It counts labels that are non-null and not blank after
		// trimming. Example: label 1 = "Code" and label 2 = "Name", with the rest null, give count
		// 2 and true; a single label gives false.
		int count = 0;
		for (int i = 1; i <= TabGen.MAX_FIELD_COUNT; i++) {
			String desc = getDescIdxField(i);
			if (desc != null && !desc.trim().isEmpty()) count++;
		}
		return count > 1;
	}

	/**
	 * Only a value of exactly 1 turns the rule on; 0, 2 or a negative value all read as false.
	 */
	public boolean isNotAcceptMultiAnswerAtSameRecord() { return flag1 == 1; }

	/**
	 * Same exact test against 1, applied to flag2.
	 */
	public boolean isPlayAlarmOnNewRecord() { return flag2 == 1; }

	/** The value of "|name:value|" in flag5, or "". */
	private String getFlag5Option(String name) {
		// A null flag5 yields "" instead of throwing, so every print option is optional.
		if (flag5 == null) return "";
		// The search includes the leading pipe and the colon, so "PT" does not match inside
		// "|PST:"; only the first occurrence counts.
		int inipos = flag5.indexOf("|" + name + ":");
		if (inipos < 0) return "";
		// Skips the pipe and the colon around the name. Example: in "|PT:Invoice|PST:Copy|" the
		// match is at 0, so the value starts at 0 + 2 + 2 = 4.
		inipos = inipos + name.length() + 2;
		int endpos = flag5.indexOf("|", inipos);
		// The value ends at the next pipe, index 11 in the example, which gives "Invoice". Without
		// a closing pipe it runs to the end of flag5. Surrounding spaces are trimmed.
		return (endpos >= 0) ? flag5.substring(inipos, endpos).trim() : flag5.substring(inipos).trim();
	}

	/** The title of a printed record, the table description when not set. */
	public String getPrintTitle() {
		// An option that is missing or only spaces falls back to the description, and a null
		// description falls back to "", so the title is never null.
		String title = getFlag5Option("PT");
		return title.isEmpty() ? (tabdesc != null ? tabdesc : "") : title;
	}

	/**
	 * There is no fallback here: a missing subtitle gives "".
	 */
	public String getPrintSubTitle() { return getFlag5Option("PST"); }

	@Override
	public String toString() {
		// Prints only the name, the description and the key index; flags and labels are left out.
		return "TabGenDef [tabname=" + tabname + ", tabdesc=" + tabdesc + ", idxvalkey=" + idxvalkey + "]";
	}
}
