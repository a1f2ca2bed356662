/*
 * Carries an extra answer row (keyval and ten values) between an AnswerExtra and script: the
 * constructor copies one in, getAnswerExtra builds a fresh one back, and getScript emits a script
 * constructor seeded with keyval only.
 */
package com.belsaro.mdc.android.script.model;

import com.belsaro.mdc.android.model.AnswerExtra;

public class JSFormValueExtra extends AJSModel {

	public String keyval	= "";
	public String val01		= "";
	public String val02		= "";
	public String val03		= "";
	public String val04		= "";
	public String val05		= "";
	public String val06		= "";
	public String val07		= "";
	public String val08		= "";
	public String val09		= "";
	public String val10		= "";

	public JSFormValueExtra() {}

	/**
	 * Getter results are copied as given, so a null from aExtra replaces the empty-string default.
	 */
	public JSFormValueExtra(AnswerExtra aExtra) {
		this.keyval		= aExtra.getKeyval();
		this.val01		= aExtra.getVal01();
		this.val02		= aExtra.getVal02();
		this.val03		= aExtra.getVal03();
		this.val04		= aExtra.getVal04();
		this.val05		= aExtra.getVal05();
		this.val06		= aExtra.getVal06();
		this.val07		= aExtra.getVal07();
		this.val08		= aExtra.getVal08();
		this.val09		= aExtra.getVal09();
		this.val10		= aExtra.getVal10();
	}

	public AnswerExtra getAnswerExtra() {
		// The four trailing zeros fill AnswerExtra arguments this class does not carry, so
		// whatever the source held there is not carried back.
		return new AnswerExtra(keyval, val01, val02, val03, val04, val05, val06, val07, val08, val09, val10, 0, 0, 0, 0);
	}

	@Override
	public String getScript(){
		String script = "";

		// Values start empty in script, matching the Java field defaults.
		script += "function JSFormValueExtra(keyval) {\n";
		script += "     this.keyval = keyval;\n";
		script += "     this.val01 = \"\";\n";
		script += "     this.val02 = \"\";\n";
		script += "     this.val03 = \"\";\n";
		script += "     this.val04 = \"\";\n";
		script += "     this.val05 = \"\";\n";
		script += "     this.val06 = \"\";\n";
		script += "     this.val07 = \"\";\n";
		script += "     this.val08 = \"\";\n";
		script += "     this.val09 = \"\";\n";
		script += "     this.val10 = \"\";\n";
		script += "}\n\n";

		return script;
	}
}
