/*
 * Describes one answer group keyed by idq and idgr: start and end times held as strings, a
 * location string, and five free-form custom strings. setSummary reuses custom1 to hold a small
 * JSON object of counts, overwriting whatever custom1 held before.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

public class AnswerGroup extends JSONModel {
	
	private static final long serialVersionUID = -5076252589798714798L;
	
	private String dttimestart;
	/**
	 * Field name is spelt with three t's; its getter and setter use the same spelling, so a rename
	 * must change all three together.
	 */
	private String dtttimeend;
	private int idgr;
	private int idq;
	private String location;
	private String custom1;
	private String custom2;
	private String custom3;
	private String custom4;
	private String custom5;
	
	/**
	 * The argument order, idq before idgr, differs from the field order; swapping them at a call
	 * site compiles silently since both are int.
	 */
	public AnswerGroup(int idq, int idgr, String dttimestart, String dtttimeend,                 
	        			 String location, String custom1,  String custom2, String custom3,  String custom4, String custom5) {
		
		this.dttimestart = dttimestart;
		this.dtttimeend = dtttimeend;
		this.idgr = idgr;
		this.idq = idq;
		this.location = location;
		this.custom1 = custom1;
		this.custom2 = custom2;
		this.custom3 = custom3;
		this.custom4 = custom4;
		this.custom5 = custom5;
	}
	
	/**
	 * Short form: location and all five custom fields start as empty strings, so none of their
	 * getters returns null for an object built this way.
	 */
	public AnswerGroup(int idq, int idgr, String dttimestart, String dtttimeend) {
		
		this.dttimestart = dttimestart;
		this.dtttimeend = dtttimeend;
		this.idgr = idgr;
		this.idq = idq;
		this.location = "";
		this.custom1 = "";
		this.custom2 = "";
		this.custom3 = "";
		this.custom4 = "";
		this.custom5 = "";
	}
	
	public String getDttimestart() {
		return dttimestart;
	}

	public String getDtttimeend() {
		return dtttimeend;
	}

	public int getIdgr() {
		return idgr;
	}

	public int getIdq() {
		return idq;
	}

	public String getLocation() {
		return location;
	}

	public String getCustom1() {
		return custom1;
	}

	public String getCustom2() {
		return custom2;
	}

	public String getCustom3() {
		return custom3;
	}

	public String getCustom4() {
		return custom4;
	}

	public String getCustom5() {
		return custom5;
	}

	public void setDttimestart(String dttimestart) {
		this.dttimestart = dttimestart;
	}

	public void setDtttimeend(String dtttimeend) {
		this.dtttimeend = dtttimeend;
	}
	
	public void setIdgr(int idgr) {
		this.idgr = idgr;
	}

	public void setIdq(int idq) {
		this.idq = idq;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setCustom1(String custom1) {
		this.custom1 = custom1;
	}

	public void setCustom2(String custom2) {
		this.custom2 = custom2;
	}

	public void setCustom3(String custom3) {
		this.custom3 = custom3;
	}

	public void setCustom4(String custom4) {
		this.custom4 = custom4;
	}

	public void setCustom5(String custom5) {
		this.custom5 = custom5;
	}
	
	/**
	 * Builds the JSON text by concatenation, e.g. setSummary(3, 1, 0, 2, 0) stores
	 * {"answerCount":3,"answerExtCount":1,"answerExtMediaCount":0,"answerExtraCount":2,"answerExtraMediaCount":0}
	 * in custom1. Only ints go in, so no quoting or escaping is needed; negative counts are
	 * written as they are.
	 */
	public void setSummary(int answerCount, int answerExtCount, int answerExtMediaCount, int answerExtraCount, int answerExtraMediaCount) {
		setCustom1("{\"answerCount\":"+answerCount+",\"answerExtCount\":"+answerExtCount+",\"answerExtMediaCount\":"+answerExtMediaCount+",\"answerExtraCount\":"+answerExtraCount+",\"answerExtraMediaCount\":"+answerExtraMediaCount+"}");
	}

	@Override
	public String toString() {
		return "AnswerGroup{" +
				"dttimestart='" + dttimestart + '\'' +
				", dtttimeend='" + dtttimeend + '\'' +
				", idgr=" + idgr +
				", idq=" + idq +
				", location='" + location + '\'' +
				", custom1='" + custom1 + '\'' +
				", custom2='" + custom2 + '\'' +
				", custom3='" + custom3 + '\'' +
				", custom4='" + custom4 + '\'' +
				", custom5='" + custom5 + '\'' +
				'}';
	}
}
