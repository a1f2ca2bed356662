/*
 * Holds optional login extras: an info message, a titled extra-button URL, a titled URL to open
 * automatically, and a session-expiration rule. Each field is set once by the constructor and read
 * back through getters. The nested SessionExpiration carries a command string, a date string and
 * an interval in seconds. The outer toString includes the text from its toString.
 */
package com.belsaro.mdc.android.sync.model;

import com.belsaro.android.lib.model.JSONModel;

public class LoginExtraData extends JSONModel {
	private String infoMessage;
	private String extraButtonUrlTitle;
	private String extraButtonUrl;
	private String autoOpenUrl;
	private String autoOpenUrlTitle;
	private SessionExpiration sessionExpiration;


	public LoginExtraData(String infoMessage, String extraButtonUrlTitle, String extraButtonUrl, String autoOpenUrl, String autoOpenUrlTitle, SessionExpiration sessionExpiration) {
		this.infoMessage = infoMessage;
		this.extraButtonUrlTitle = extraButtonUrlTitle;
		this.extraButtonUrl = extraButtonUrl;
		this.autoOpenUrl = autoOpenUrl;
		this.autoOpenUrlTitle = autoOpenUrlTitle;
		this.sessionExpiration = sessionExpiration;
	}

	public String getInfoMessage() {
		return infoMessage;
	}

	/**
	 * Returns the extra-button URL title stored by the constructor.
	 */
	public String getExtraButtonTitle() {
		return extraButtonUrlTitle;
	}

	public String getExtraButtonUrl() {
		return extraButtonUrl;
	}

	public String getAutoOpenUrl() {
		return autoOpenUrl;
	}

	public String getAutoOpenUrlTitle() {
		return autoOpenUrlTitle;
	}

	public SessionExpiration getSessionExpiration() {
		return sessionExpiration;
	}

	@Override
	public String toString() {
		// String fields are single-quoted, so a null prints as 'null' and an empty string as ''.
		// sessionExpiration is appended through its own toString, or as null.
		return "LoginExtraData{"
				+ "infoMessage='" + infoMessage + '\''
				+ ", extraButtonUrlTitle='" + extraButtonUrlTitle + '\''
				+ ", extraButtonUrl='" + extraButtonUrl + '\''
				+ ", autoOpenUrl='" + autoOpenUrl + '\''
				+ ", autoOpenUrlTitle='" + autoOpenUrlTitle + '\''
				+ ", sessionExpiration=" + sessionExpiration
				+ '}';
	}

	public final static class SessionExpiration {
		/**
		 * These are the known command values. The constructor does not check the command against
		 * them, so any string is kept.
		 */
		public final static String CMD_TIMEOUT = "TIMEOUT";
		public final static String CMD_INACTIVE_TIMEOUT = "INACTIVITY";
		public final static String CMD_DATE = "DATE";

		/**
		 * The constructor replaces these initial values with whatever it receives, null included.
		 */
		private String command = "";
		private String date = "";
		private long intervalSec = 0;


		public SessionExpiration(String command, String date, long intervalSec) {
			this.command = command;
			this.date = date;
			this.intervalSec = intervalSec;
		}

		public String getCommand() {
			return command;
		}

		public String getDate() {
			return date;
		}

		public long getIntervalSec() {
			return intervalSec;
		}

		@Override
		public String toString() {
			return "SessionExpiration{"
					+ "command='" + command + '\''
					+ ", date='" + date + '\''
					+ ", intervalSec=" + intervalSec
					+ '}';
		}
	}
}
