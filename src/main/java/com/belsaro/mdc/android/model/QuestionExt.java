/*
 * Holds one extra-content row of an HTML question, with five generic text columns whose meaning
 * depends on type. The panel getters are named aliases over those same columns, so callers pick
 * the accessor set that matches getType(). Nothing prevents reading the HTML aliases on a
 * libraries row.
 */
package com.belsaro.mdc.android.model;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Extra content of an HTML question (idq, idd). A row of type 0 holds the panel's page parts
 * (data01 body html, data02 css, data03 script, data04 document-ready script, data05 head html);
 * a row of type 1 holds in data01 the JSON list of the JS libraries the panel includes.
 */
public class QuestionExt extends JSONModel {

	private static final long serialVersionUID = 3520949419937262931L;

	/**
	 * Values compared against getType(); any other stored type has no named accessors and is
	 * reached only through the raw dataNN getters.
	 */
	public static final int TYPE_PANEL_HTML = 0;
	public static final int TYPE_PANEL_JS_LIBS = 1;

	private String data01;
	private String data02;
	private String data03;
	private String data04;
	private String data05;
	private int idd;
	private int idq;
	private int type;

	public QuestionExt(String data01, String data02, String data03, String data04, String data05, int idd, int idq, int type) {
		this.data01 = data01;
		this.data02 = data02;
		this.data03 = data03;
		this.data04 = data04;
		this.data05 = data05;
		this.idd = idd;
		this.idq = idq;
		this.type = type;
	}

	public String getData01() { return data01; }
	public String getData02() { return data02; }
	public String getData03() { return data03; }
	public String getData04() { return data04; }
	public String getData05() { return data05; }
	public int getIdd() { return idd; }
	public int getIdq() { return idq; }
	public int getType() { return type; }

	/**
	 * The aliases return the raw column without checking type, so on a type 1 row this returns the
	 * libraries JSON.
	 */
	public String getPanelHtmlContent() { return data01; }
	public String getPanelCSSContent() { return data02; }
	public String getPanelScriptContent() { return data03; }
	public String getPanelScriptDocumentReadyContent() { return data04; }
	public String getPanelHtmlHeadContent() { return data05; }

	/** JSON array of {@link IncludedLibFile}, held by the row of type {@link #TYPE_PANEL_JS_LIBS}. */
	public String getPanelJSLibs() { return data01; }

	@Override
	public String toString() {
		// Data columns are not printed, so rows differing only in content print alike.
		return "QuestionExt [idq=" + idq + ", idd=" + idd + ", type=" + type + "]";
	}
}
