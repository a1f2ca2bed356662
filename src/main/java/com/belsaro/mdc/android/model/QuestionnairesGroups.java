/*
 * Holds one group entry of the app list and parses its text list of questionnaire ids on demand.
 * getIdqList reparses idqlist on every call and returns a new list, so callers may modify the
 * result without affecting the model.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.android.lib.util.NumberUtils;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * A group of questionnaires shown as one entry of the app list. idqlist holds the ids of its
 * questionnaires as text, separated by '|' (',' or ';' are read as well), e.g. "3|7|12".
 */
public class QuestionnairesGroups extends JSONModel {

	private static final long serialVersionUID = -1937290134775003616L;

	/**
	 * StringTokenizer treats each character here as its own delimiter, so any of '|', ',' or ';'
	 * splits the list, and they may be mixed in one list.
	 */
	private static final String IDQ_LIST_SEPARATORS = "|,;";

	private String descrizione;
	private String flag4;
	private String flag5;
	private String idqlist;
	private String img;
	private int flag1;
	private int flag2;
	private int flag3;
	private int idqg;

	public QuestionnairesGroups(String descrizione, String flag4, String flag5, String idqlist, String img,
			int flag1, int flag2, int flag3, int idqg) {
		this.descrizione = descrizione;
		this.flag4 = flag4;
		this.flag5 = flag5;
		this.idqlist = idqlist;
		this.img = img;
		this.flag1 = flag1;
		this.flag2 = flag2;
		this.flag3 = flag3;
		this.idqg = idqg;
	}

	public String getDescrizione() { return descrizione; }
	public String getFlag4() { return flag4; }
	public String getFlag5() { return flag5; }
	public String getImg() { return img; }
	public int getFlag1() { return flag1; }
	public int getFlag2() { return flag2; }
	public int getFlag3() { return flag3; }
	public int getIdqg() { return idqg; }

	/** The idq list as stored. */
	public String getIdqStringList() { return idqlist; }

	/**
	 * The questionnaire ids of the group in stored order; blank or non-numeric parts are skipped.
	 */
	public ArrayList<Integer> getIdqList() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		// Null yields an empty list, never null.
		if (idqlist == null) return list;
		StringTokenizer st = new StringTokenizer(idqlist, IDQ_LIST_SEPARATORS);
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			// Tokens that fail to parse fall back to 0; consecutive separators produce no empty
			// tokens at all.
			int idq = NumberUtils.convertStringToInteger(token, 0);
			// 0 therefore stands for both invalid input and id 0, and is always dropped;
			// duplicates are kept, so "3|x|7;3" gives [3, 7, 3].
			if (idq != 0) list.add(idq);
		}
		return list;
	}

	@Override
	public String toString() {
		return "QuestionnairesGroups [idqg=" + idqg + ", descrizione=" + descrizione + ", idqlist=" + idqlist + "]";
	}
}
