/*
 * Holds one logged action as a JSONModel: an action name, a time value kept as text, and ten
 * free-form string slots. Values come in through the constructors, the per-slot setters, or
 * setVal, which routes a 1-based position to the matching slot setter.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

public class ActionLog extends JSONModel {

	private String action;
	private String val01;
	private String val02;
	private String val03;
	private String val04;
	private String val05;
	private String val06;
	private String val07;
	private String val08;
	private String val09;
	private String val10;
	/**
	 * Kept as a String, not a number, so callers pass and read the time already as text.
	 */
	private String millis;
	
	public ActionLog(String action, String millis,
			String val01, String val02, String val03, String val04, String val05, 
			String val06, String val07, String val08, String val09, String val10) {
		this.action = action;
		this.millis = millis;
		this.val01 = val01;
		this.val02 = val02;
		this.val03 = val03;
		this.val04 = val04;
		this.val05 = val05;
		this.val06 = val06;
		this.val07 = val07;
		this.val08 = val08;
		this.val09 = val09;
		this.val10 = val10;
	}
	
	/**
	 * Short form for actions with no extra data: every slot starts as the empty string rather than
	 * null, so the getters do not return null for an object built this way unless a setter later
	 * stores null.
	 */
	public ActionLog(String action, String millis) {
		this.action = action;
		this.millis = millis;
		this.val01 = "";
		this.val02 = "";
		this.val03 = "";
		this.val04 = "";
		this.val05 = "";
		this.val06 = "";
		this.val07 = "";
		this.val08 = "";
		this.val09 = "";
		this.val10 = "";
	}

	public String getAction() {
		return action;
	}

	public String getMillis() {
		return millis;
	}

	public String getVal01() {
		return val01;
	}

	public String getVal02() {
		return val02;
	}

	public String getVal03() {
		return val03;
	}

	public String getVal04() {
		return val04;
	}

	public String getVal05() {
		return val05;
	}

	public String getVal06() {
		return val06;
	}

	public String getVal07() {
		return val07;
	}

	public String getVal08() {
		return val08;
	}

	public String getVal09() {
		return val09;
	}

	public String getVal10() {
		return val10;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setMillis(String millis) {
		this.millis = millis;
	}

	public void setVal01(String val01) {
		this.val01 = val01;
	}

	public void setVal02(String val02) {
		this.val02 = val02;
	}

	public void setVal03(String val03) {
		this.val03 = val03;
	}

	public void setVal04(String val04) {
		this.val04 = val04;
	}

	public void setVal05(String val05) {
		this.val05 = val05;
	}

	public void setVal06(String val06) {
		this.val06 = val06;
	}

	public void setVal07(String val07) {
		this.val07 = val07;
	}

	public void setVal08(String val08) {
		this.val08 = val08;
	}

	public void setVal09(String val09) {
		this.val09 = val09;
	}

	public void setVal10(String val10) {
		this.val10 = val10;
	}
	
	/**
	 * Maps a 1-based position to a slot, e.g. setVal(3, "x") calls setVal03 and leaves the other
	 * nine slots alone. Any position outside 1..10, including 0 or negatives, matches no case and
	 * is ignored without error.
	 */
	public void setVal(int val_pos, String value) {
		switch (val_pos) {
		case 1:
			setVal01(value);
			break;
		case 2:
			setVal02(value);
			break;
		case 3:
			setVal03(value);
			break;
		case 4:
			setVal04(value);
			break;
		case 5:
			setVal05(value);
			break;
		case 6:
			setVal06(value);
			break;
		case 7:
			setVal07(value);
			break;
		case 8:
			setVal08(value);
			break;
		case 9:
			setVal09(value);
			break;
		case 10:
			setVal10(value);
			break;
		}
	}
}
