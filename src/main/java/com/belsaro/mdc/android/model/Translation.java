/*
 * Immutable value for one translation row. The constructor takes every column and the getters
 * return them unchanged, with no null handling.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Translated text of one object (questionnaire, question, item, table, ...) in one language. tipo
 * tells the kind of object, id/idt/idk identify it; custom1 may carry extra translated values as
 * JSON.
 */
public class Translation extends JSONModel {

	private static final long serialVersionUID = 1960411565082618542L;

	/**
	 * Extra columns kept as raw text; nothing in this class parses them.
	 */
	private String custom1;
	private String custom2;
	private String custom3;
	private String custom4;
	private String custom5;
	private String lang;
	private String translation;
	/**
	 * Numeric keys id and idt, the text key idk and the kind tipo, all stored as given.
	 */
	private int id;
	private int idt;
	private String idk;
	private int tipo;

	/**
	 * The argument order differs from the field roles: the five custom texts come first, then lang
	 * and translation, then the ids, with tipo last. Swapping two adjacent String arguments still
	 * compiles, so match calls against this order.
	 */
	public Translation(String custom1, String custom2, String custom3, String custom4, String custom5,
			String lang, String translation, int id, int idt, String idk, int tipo) {
		this.custom1 = custom1;
		this.custom2 = custom2;
		this.custom3 = custom3;
		this.custom4 = custom4;
		this.custom5 = custom5;
		this.lang = lang;
		this.translation = translation;
		this.id = id;
		this.idt = idt;
		this.idk = idk;
		this.tipo = tipo;
	}

	public String getCustom1() { return custom1; }
	public String getCustom2() { return custom2; }
	public String getCustom3() { return custom3; }
	public String getCustom4() { return custom4; }
	public String getCustom5() { return custom5; }
	public String getLang() { return lang; }
	public String getTranslation() { return translation; }
	public int getId() { return id; }
	public int getIdt() { return idt; }
	public String getIdk() { return idk; }
	public int getTipo() { return tipo; }

	@Override
	public String toString() {
		// Leaves out the custom columns, so extra JSON values stay out of log lines.
		return "Translation [lang=" + lang + ", tipo=" + tipo + ", id=" + id + ", idt=" + idt + ", idk=" + idk
				+ ", translation=" + translation + "]";
	}
}
