/*
 * Immutable record of one notification as received: the message, its time stamp and five custom
 * fields, all held as the text passed in, with no parsing or checks.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

/**
 * A received notification message with its time stamp and five custom text fields.
 */
public class NotificationHistory extends JSONModel {

	private static final long serialVersionUID = 4409914522745436712L;

	private String custom1;
	private String custom2;
	private String custom3;
	private String custom4;
	private String custom5;
	/**
	 * Time kept as text in whatever form the caller passed; nothing here parses or orders it.
	 */
	private String dttime;
	private String message;

	public NotificationHistory(String custom1, String custom2, String custom3, String custom4, String custom5,
			String dttime, String message) {
		this.custom1 = custom1;
		this.custom2 = custom2;
		this.custom3 = custom3;
		this.custom4 = custom4;
		this.custom5 = custom5;
		this.dttime = dttime;
		this.message = message;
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

	public String getDttime() {
		return dttime;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// Only time and message are printed; the custom fields are left out.
		return "NotificationHistory [dttime=" + dttime + ", message=" + message + "]";
	}
}
