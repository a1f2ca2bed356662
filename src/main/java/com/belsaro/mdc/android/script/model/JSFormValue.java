/*
 * Holds an answer's value and its dttime string copied from an Answer; getScript emits a script
 * constructor taking the same two arguments in that order.
 */
package com.belsaro.mdc.android.script.model;

import com.belsaro.mdc.android.model.Answer;

public class JSFormValue extends AJSModel {

	public String value	= "";
	public String dttime 	= "";
	
	public JSFormValue() {}
	
	public JSFormValue(Answer answer) {
		this.value 		= answer.getVal();
		this.dttime 	= answer.getDttime(); 
	}

	@Override
	public String getScript(){
		String script = "";

		script += "function JSFormValue(value,dttime) {\n";
		script += "     this.value = value;\n";
		script += "     this.dttime = dttime;\n";
		script += "}\n\n";

		return script;
	}
}
