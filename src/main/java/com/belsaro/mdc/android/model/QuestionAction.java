/*
 * Immutable carrier for one custom action button of a question: it is filled only through its
 * constructor, has no setters and is read through getters. The two boolean helpers turn the
 * custom1 and custom2 text flags into the skip decisions the class comment describes. The other
 * custom fields are passed through untouched.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

/**
 * A custom action button (ida) of a question (idq, idd): its label, image, action and parameters.
 * When the action's script returns a step, custom1 = "1" makes that move skip the answer's
 * validation and custom2 = "1" skips the question's exit script.
 */
public class QuestionAction extends JSONModel {

	private static final long serialVersionUID = -1021446378453447937L;

	private String action;
	private String actionp1;
	private String actionp2;
	private String custom1;
	private String custom10;
	private String custom2;
	private String custom3;
	private String custom4;
	private String custom5;
	private String custom6;
	private String custom7;
	private String custom8;
	private String custom9;
	private String descrizione;
	private String img;
	private int ida;
	private int idd;
	private int idq;

	/**
	 * Parameter order follows the table's columns, with custom10 straight after custom1.
	 */
	public QuestionAction(String action, String actionp1, String actionp2, String custom1, String custom10,
			String custom2, String custom3, String custom4, String custom5, String custom6, String custom7,
			String custom8, String custom9, String descrizione, String img, int ida, int idd, int idq) {
		// Arguments are stored as given, with no null checks or trimming; blanks are trimmed only
		// later, when the flags are read.
		this.action = action;
		this.actionp1 = actionp1;
		this.actionp2 = actionp2;
		this.custom1 = custom1;
		this.custom10 = custom10;
		this.custom2 = custom2;
		this.custom3 = custom3;
		this.custom4 = custom4;
		this.custom5 = custom5;
		this.custom6 = custom6;
		this.custom7 = custom7;
		this.custom8 = custom8;
		this.custom9 = custom9;
		this.descrizione = descrizione;
		this.img = img;
		this.ida = ida;
		this.idd = idd;
		this.idq = idq;
	}

	public String getAction() { return action; }
	public String getActionp1() { return actionp1; }
	public String getActionp2() { return actionp2; }
	public String getCustom1() { return custom1; }
	public String getCustom10() { return custom10; }
	public String getCustom2() { return custom2; }
	public String getCustom3() { return custom3; }
	public String getCustom4() { return custom4; }
	public String getCustom5() { return custom5; }
	public String getCustom6() { return custom6; }
	public String getCustom7() { return custom7; }
	public String getCustom8() { return custom8; }
	public String getCustom9() { return custom9; }
	public String getDescrizione() { return descrizione; }
	public String getImg() { return img; }
	public int getIda() { return ida; }
	public int getIdd() { return idd; }
	public int getIdq() { return idq; }

	public boolean isSkipValidation() {
		// Trimming before the comparison lets " 1 " count as set; null, "", "01" or "true" all
		// give false, so only the digit 1 enables skipping validation.
		return "1".equals(custom1 != null ? custom1.trim() : null);
	}

	public boolean isSkipExitScript() {
		// Same rule as isSkipValidation, applied to custom2: for example a value of "1 " skips the
		// exit script, while "0" or null does not.
		return "1".equals(custom2 != null ? custom2.trim() : null);
	}

	@Override
	public String toString() {
		// Only ids, action and description are printed; parameters, image and custom fields are
		// left out, so two actions differing only there print alike.
		return "QuestionAction [idq=" + idq + ", idd=" + idd + ", ida=" + ida + ", action=" + action
				+ ", descrizione=" + descrizione + "]";
	}
}
