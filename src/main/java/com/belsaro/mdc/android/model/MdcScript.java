/*
 * Carries one script as a JSON model: the script text, five free string slots, three integer ids
 * (idd, idq, idref) and an integer type. The type is meant to hold one of the public codes below,
 * which fall into numeric bands: 1–6 and 10–35 for questionnaire and question events, 100–101,
 * 201–204, 300, and 1001–1002. The class only stores and returns these values; it does no lookup
 * or dispatch of its own.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

public class MdcScript extends JSONModel {

	// Script global 
	public static final int SCRIPT_TYPE_MDC_GLOBAL = 300;
	
	// Script of questionnaire 
	public static final int SCRIPT_TYPE_QUESTIONNAIRE_GLOBAL = 1;
	/**
	 * Questionnaire codes run 1 to 6 with no gaps, all below the question band that starts at 10.
	 */
	public static final int SCRIPT_TYPE_QUESTIONNAIRE_ENTER = 2;
	public static final int SCRIPT_TYPE_QUESTIONNAIRE_EXIT = 3;
	public static final int SCRIPT_TYPE_QUESTIONNAIRE_BEACON = 4;
	public static final int SCRIPT_TYPE_QUESTIONNAIRE_FOREGROUND = 5;
	public static final int SCRIPT_TYPE_QUESTIONNAIRE_BROADCASTRECEIVER = 6;

	// Script of question 
	public static final int SCRIPT_TYPE_QUESTION_ENTER = 10;
	public static final int SCRIPT_TYPE_QUESTION_EXIT = 11;
	public static final int SCRIPT_TYPE_QUESTION_SUMMARY_PDF_MAPPING = 12;
	public static final int SCRIPT_TYPE_QUESTION_BARCODE_DATA = 13;
	public static final int SCRIPT_TYPE_QUESTION_RECORD_CLICK = 14;
	public static final int SCRIPT_TYPE_QUESTION_MESSAGE_CALLBACK = 15;
	public static final int SCRIPT_TYPE_QUESTION_LOCATION_CALLBACK = 16;
	public static final int SCRIPT_TYPE_QUESTION_LOOKUPACQFRM_CHANGE = 17;
	public static final int SCRIPT_TYPE_QUESTION_RECORD_ITEM_CLICK = 18;
	public static final int SCRIPT_TYPE_QUESTION_SINGLEFORM_CALLBACK = 19;
	public static final int SCRIPT_TYPE_QUESTION_LOOKUPMANUALSORT_CALLBACK = 20;
	public static final int SCRIPT_TYPE_QUESTION_NFC_DATA = 21;
	public static final int SCRIPT_TYPE_QUESTION_BTPRINT_CALLBACK = 22;
	public static final int SCRIPT_TYPE_QUESTION_FORMSCRIPTPANEL_CALLBACK = 23;
	public static final int SCRIPT_TYPE_QUESTION_CAMERA_PICTURE_CALLBACK = 24;
	public static final int SCRIPT_TYPE_QUESTION_END_SYNC_CALLBACK = 25;
	public static final int SCRIPT_TYPE_QUESTION_START_SYNC_CALLBACK = 26;
	public static final int SCRIPT_TYPE_QUESTION_TIMER_CALLBACK = 27;
	public static final int SCRIPT_TYPE_QUESTION_FETCH_AND_STORE_CALLBACK = 28;
	public static final int SCRIPT_TYPE_QUESTION_CAMERA_CLOSED = 29;
	public static final int SCRIPT_TYPE_QUESTION_PAYMENT_CALLBACK = 30;
	public static final int SCRIPT_TYPE_QUESTION_HEALTH_DEVICE_CALLBACK = 31;
	/**
	 * 35 follows 31 directly; no constant in this class uses 32, 33 or 34, so a code added there
	 * would not collide with any shown here.
	 */
	public static final int SCRIPT_TYPE_QUESTION_DEVICE_SENSORS_CALLBACK = 35;
	
	// Script of question entered / action
	public static final int SCRIPT_TYPE_QUESTION_ENTERED = 100;
	public static final int SCRIPT_TYPE_QUESTION_ACTION = 101;
	
	// Script of question used for html event and JS callback
	public static final int SCRIPT_TYPE_QUESTION_HTML_EXIT = 201;
	public static final int SCRIPT_TYPE_QUESTION_HTML_MESSAGE_CALLBACK = 202;
	public static final int SCRIPT_TYPE_QUESTION_HTML_EVENT = 203;
	public static final int SCRIPT_TYPE_QUESTION_HTML_SHOULD_OVERRIDE_URL = 204;
	
	// Script of notification click
		public static final int  SCRIPT_TYPE_ON_CLICK_NOTIFICATION_CALLBACK = 1002;
	
	/**
	 * Declared after 1002 but one lower; both codes sit in the 1000 band.
	 */
	public static final int SCRIPT_TYPE_REMOTE_MESSAGE_CALLBACK = 1001;
	
	private String custom1;
	private String custom2;
	private String custom3;
	private String custom4;
	private String custom5;
	private String script;
	private int idd;
	private int idq;
	private int idref;
	/**
	 * Neither the constructor nor setType compares the value with the SCRIPT_TYPE_ codes, so any
	 * int is stored as given.
	 */
	private int type;
	
	/**
	 * Arguments map to fields in declaration order: five custom strings and the script, then idd,
	 * idq, idref and type as four ints, so swapping two of the ints still compiles and stores the
	 * wrong value.
	 */
	public MdcScript(String custom1, String custom2, String custom3, String custom4, String custom5, String script, int idd, int idq, int idref, int type) {
		this.custom1 = custom1;
		this.custom2 = custom2;
		this.custom3 = custom3;
		this.custom4 = custom4;
		this.custom5 = custom5;
		this.script = script;
		this.idd = idd;
		this.idq = idq;
		this.idref = idref;
		this.type = type;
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

	public String getScript() {
		return script;
	}

	public int getIdd() {
		return idd;
	}

	public int getIdq() {
		return idq;
	}

	public int getIdref() {
		return idref;
	}

	public int getType() {
		return type;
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

	public void setScript(String script) {
		this.script = script;
	}

	public void setIdd(int idd) {
		this.idd = idd;
	}

	public void setIdq(int idq) {
		this.idq = idq;
	}

	public void setIdref(int idref) {
		this.idref = idref;
	}

	public void setType(int type) {
		this.type = type;
	}
	
}
