/*
 * Plain value holder for one questionnaire received from the server, with no setters; enabled
 * stays a raw int that isEnabled interprets.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

/**
 * A questionnaire (app) as the server sends it: id, description, language and enabled flag.
 */
public class Questionnaire extends JSONModel {

	private static final long serialVersionUID = 8842719370961404215L;

	private int idq;
	private String desc;
	private String lang;
	private int enabled;

	public Questionnaire(int idq, String desc, String lang, int enabled) {
		this.idq = idq;
		this.desc = desc;
		this.lang = lang;
		this.enabled = enabled;
	}

	public int getIdq() { return idq; }
	public String getDesc() { return desc; }
	public String getLang() { return lang; }
	/**
	 * Raw stored flag; isEnabled treats only exactly 1 as enabled, so 2 or -1 read as disabled.
	 */
	public int getEnabled() { return enabled; }

	/** Enabled is stored as 1. */
	public boolean isEnabled() { return enabled == 1; }

	@Override
	public String toString() {
		return "Questionnaire [idq=" + idq + ", desc=" + desc + ", lang=" + lang + ", enabled=" + enabled + "]";
	}
}
