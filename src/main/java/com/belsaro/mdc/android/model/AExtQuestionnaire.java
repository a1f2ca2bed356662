/*
 * Questionnaire wrapper that adds the data the app list and data collection need.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.mdc.android.app.AppParam;

import java.text.DateFormat;
import java.util.Date;

/**
 * A questionnaire joined with its extension record, the answers group (idgr) of the data collection
 * in progress and the last access and last sync times kept in the param table. Natural order is by
 * description, ignoring case.
 */
public class AExtQuestionnaire extends Questionnaire implements Comparable<AExtQuestionnaire> {

	private static final long serialVersionUID = -7008633016391436717L;

	/**
	 * Set only through a constructor; there is no setter.
	 */
	private QuestionnaireExt questionnaireExt;
	/**
	 * Stays 0 until setIdgr is called.
	 */
	private int idgr;
	private Date lastAccessTime;
	/**
	 * Written through setmLastSyncTime and read through getLastSyncTime.
	 */
	private Date mLastSyncTime;

	public AExtQuestionnaire(int idq, String desc, String lang, int enabled, QuestionnaireExt questionnaireExt) {
		super(idq, desc, lang, enabled);
		this.questionnaireExt = questionnaireExt;
	}

	public AExtQuestionnaire(Questionnaire questionnaire, QuestionnaireExt questionnaireExt) {
		// Copies the four fields of the given questionnaire; idgr and both times keep their
		// defaults and must be set afterwards.
		this(questionnaire.getIdq(), questionnaire.getDesc(), questionnaire.getLang(), questionnaire.getEnabled(), questionnaireExt);
	}

	public QuestionnaireExt getQuestionnaireExt() {
		return questionnaireExt;
	}

	public int getIdgr() {
		return idgr;
	}

	public void setIdgr(int idgr) {
		this.idgr = idgr;
	}

	public Date getLastAccessTime() {
		return lastAccessTime;
	}

	public void setLastAccessTime(Date lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	public Date getLastSyncTime() {
		return mLastSyncTime;
	}

	public void setmLastSyncTime(Date lastSyncTime) {
		this.mLastSyncTime = lastSyncTime;
	}

	/** The last access time as date and time text, "" when never opened. */
	public String getFormattedLastAccessTime() {
		return formatTime(lastAccessTime);
	}

	/** The last sync time as date and time text, "" when never synchronised. */
	public String getFormattedLastSyncTime() {
		return formatTime(mLastSyncTime);
	}

	private static String formatTime(Date time) {
		// A null date or one at or before the epoch counts as never, so 0 or negative millis give
		// "". Otherwise the text uses the device's default locale and time zone, fetched on each
		// call.
		if (time == null || time.getTime() <= 0) return "";
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(time);
	}

	/** The description as html text for the app list (line breaks kept). */
	public String getHtmlDesc() {
		// "\r\n" is replaced before "\n"; in the other order "A\r\nB" would become "A\r<br>B"
		// instead of "A<br>B".
		return getNormalizedDesc().replace("\r\n", "<br>").replace("\n", "<br>");
	}

	/**
	 * The description as shown to the user: trimmed, "" when missing.
	 */
	public String getNormalizedDesc() {
		return getDesc() != null ? getDesc().trim() : "";
	}

	/**
	 * The base64 icon a script set for this questionnaire (param table, category
	 * {@link ParamTableQuestionnaireCustomIcon#PARAM_CATEGORY}), or "" when none was set.
	 */
	public String getCustomImg() {
		// Read from the app params on every call, keyed by the idq as text, so idq 12 looks up
		// "12" and a newly set icon shows without reloading this object.
		ParamTable pt = AppParam.getInstance().getParam(ParamTableQuestionnaireCustomIcon.PARAM_CATEGORY, String.valueOf(getIdq()));
		String icon = (pt != null) ? new ParamTableQuestionnaireCustomIcon(pt).getCustomIcon() : null;
		return icon != null ? icon : "";
	}

	@Override
	public int compareTo(AExtQuestionnaire another) {
		// Both sides use the normalized description, so a null description compares as "" and
		// sorts before any non-empty one.
		return getNormalizedDesc().compareToIgnoreCase(another.getNormalizedDesc());
	}

	@Override
	public String toString() {
		return "AExtQuestionnaire [idq=" + getIdq() + ", desc=" + getDesc() + ", idgr=" + idgr
				+ ", questionnaireExt=" + questionnaireExt + "]";
	}
}
