/*
 * Carries one calendar event row as a value object, filled in one go by the 24-argument
 * constructor. After construction only deleted and progressivo can change, through their setters;
 * every other field keeps the value it was built with. Times stay as text, so any comparison or
 * date arithmetic is left to callers that parse startmillis and endmillis. getIdisList turns the
 * pipe-joined idi text into numbers on each call, while getIdisString hands back the raw text.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.android.lib.util.NumberUtils;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * An event of a calendar question (idq, idd), kept on the device and sent to the server. It comes
 * from a TabGen record (sourcetabname, sourcereckey); start and end are epoch milliseconds as text,
 * and idi holds the ids of the chosen answer items of list idri separated by '|', e.g. "3|7".
 */
public class CalendarEvent extends JSONModel {

	private static final long serialVersionUID = 2935713020376405848L;

	private String color;
	private String custom1;
	private String custom2;
	private String custom3;
	private String custom4;
	private String custom5;
	private String description;
	private String endmillis;
	private String eventkey;
	private String idi;
	private String reckey;
	private String sourcereckey;
	private String sourcetabname;
	private String startmillis;
	private String tabname;
	private String title;
	private int deleted;
	private int flag1;
	private int flag2;
	private int flag3;
	private int idd;
	private int idq;
	private int idri;
	private int progressivo;

	/**
	 * Parameter order follows the table's columns: the text fields in alphabetical order, then the
	 * int fields.
	 */
	public CalendarEvent(String color,
			String custom1,
			String custom2,
			String custom3,
			String custom4,
			String custom5,
			String description,
			String endmillis,
			String eventkey,
			String idi,
			String reckey,
			String sourcereckey,
			String sourcetabname,
			String startmillis,
			String tabname,
			String title,
			int deleted,
			int flag1,
			int flag2,
			int flag3,
			int idd,
			int idq,
			int idri,
			int progressivo) {
		// All 16 text parameters come first and are positional, so two swapped strings still
		// compile and silently land in the wrong fields; callers must keep the declared order.
		this.color = color;
		this.custom1 = custom1;
		this.custom2 = custom2;
		this.custom3 = custom3;
		this.custom4 = custom4;
		this.custom5 = custom5;
		this.description = description;
		this.endmillis = endmillis;
		this.eventkey = eventkey;
		this.idi = idi;
		this.reckey = reckey;
		this.sourcereckey = sourcereckey;
		this.sourcetabname = sourcetabname;
		this.startmillis = startmillis;
		this.tabname = tabname;
		this.title = title;
		this.deleted = deleted;
		this.flag1 = flag1;
		this.flag2 = flag2;
		this.flag3 = flag3;
		this.idd = idd;
		this.idq = idq;
		this.idri = idri;
		this.progressivo = progressivo;
	}

	public String getColor() { return color; }
	public String getCustom1() { return custom1; }
	public String getCustom2() { return custom2; }
	public String getCustom3() { return custom3; }
	public String getCustom4() { return custom4; }
	public String getCustom5() { return custom5; }
	public String getDescription() { return description; }
	public String getEndmillis() { return endmillis; }
	public String getEventkey() { return eventkey; }
	public String getReckey() { return reckey; }
	public String getSourcereckey() { return sourcereckey; }
	public String getSourcetabname() { return sourcetabname; }
	public String getStartmillis() { return startmillis; }
	public String getTabname() { return tabname; }
	public String getTitle() { return title; }
	public int getDeleted() { return deleted; }
	public int getFlag1() { return flag1; }
	public int getFlag2() { return flag2; }
	public int getFlag3() { return flag3; }
	public int getIdd() { return idd; }
	public int getIdq() { return idq; }
	public int getIdri() { return idri; }
	public int getProgressivo() { return progressivo; }

	/**
	 * deleted and progressivo are the only fields with setters, so an event can be marked or
	 * renumbered in place while its keys and times stay fixed.
	 */
	public void setDeleted(int deleted) { this.deleted = deleted; }
	public void setProgressivo(int progressivo) { this.progressivo = progressivo; }

	/** The item ids as stored, e.g. "3|7". */
	public String getIdisString() { return idi; }

	/**
	 * The item ids as numbers, e.g. "3|7" gives [3, 7]; empty parts are skipped.
	 */
	public ArrayList<Integer> getIdisList() {
		// A fresh list on every call; changing it never touches idi.
		ArrayList<Integer> list = new ArrayList<Integer>();
		// A null idi means no items and yields the empty list rather than an exception.
		if (idi == null) return list;
		StringTokenizer st = new StringTokenizer(idi, "|");
		while (st.hasMoreTokens()) {
			// StringTokenizer never returns an empty token for "||", so the trim plus isEmpty
			// check is what drops blank parts: " 3| |7" gives "3", " " and "7" and ends as [3, 7].
			String token = st.nextToken().trim();
			if (!token.isEmpty()) list.add(NumberUtils.convertStringToInteger(token));
		}
		return list;
	}

	@Override
	public String toString() {
		// Leaves out colour, description, progressivo and the custom and flag fields.
		return "CalendarEvent [eventkey=" + eventkey + ", idq=" + idq + ", idd=" + idd + ", title=" + title
				+ ", startmillis=" + startmillis + ", endmillis=" + endmillis + ", tabname=" + tabname
				+ ", reckey=" + reckey + ", idi=" + idi + ", idri=" + idri + ", deleted=" + deleted + "]";
	}
}
