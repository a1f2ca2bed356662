/*
 * Carries one extended answer row (progressivo, key, ten values and an optional JSTabGen) between
 * an AnswerExt and script. The constructor copies an AnswerExt in, getAnswerExt builds a new
 * AnswerExt back out, and getScript emits a script constructor that sets only progressivo and key.
 */
package com.belsaro.mdc.android.script.model;

import com.belsaro.mdc.android.model.AnswerExt;

public class JSFormValueExt extends AJSModel {

	public int progressivo				= 0;
	public String key					= "";
	public String val01					= "";
	public String val02					= "";
	public String val03					= "";
	public String val04					= "";
	public String val05					= "";
	public String val06					= "";
	public String val07					= "";
	public String val08					= "";
	public String val09					= "";
	public String val10					= "";
	public JSTabGen tabgen 				= null;
	
	public JSFormValueExt() {}
	
	public JSFormValueExt(AnswerExt aExt) {
		this.progressivo 				= aExt.getProgressivo();
		this.key 						= aExt.getKeyval();
		this.val01 						= aExt.getVal01();
		this.val02 						= aExt.getVal02();
		this.val03 						= aExt.getVal03();
		this.val04 						= aExt.getVal04();
		this.val05 						= aExt.getVal05();
		this.val06 						= aExt.getVal06();
		this.val07 						= aExt.getVal07();
		this.val08 						= aExt.getVal08();
		this.val09 						= aExt.getVal09();
		this.val10 						= aExt.getVal10();
		
		// tabgen stays null when the AnswerExt has no tg, and getAnswerExt then leaves tg unset on
		// the object it builds.
		if (aExt.getTg()!=null) {
			this.tabgen = new JSTabGen(aExt.getTg(), true);
		}
	}
	
	public AnswerExt getAnswerExt() {
		// The first three arguments are zero because this class holds no values for them; only
		// progressivo, key and the ten values are carried back.
		AnswerExt aExt = new AnswerExt(0, 0, 0, progressivo, key, val01, val02, val03, val04, val05, val06, val07, val08, val09, val10);
		
		if (this.tabgen!=null) {
			aExt.setTg(this.tabgen.getTabGen());
		}
		
		return aExt;
	}

	@Override
	public String getScript(){
		String script = "";

		// Script objects start with empty values and a null tabgen, matching the Java field
		// defaults except progressivo and key, which the script caller passes in.
		script += "function JSFormValueExt(progressivo,key) {\n";
		script += "     this.progressivo = progressivo;\n";
		script += "     this.key = key;\n";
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
		script += "     this.tabgen = null;\n";
		script += "}\n\n";

		return script;
	}
}
