/*
 * Name-value pair with a no-argument constructor for reading JSON and a two-argument one for
 * building in code. getScript emits a JavaScript constructor with the same two property names, so
 * objects created on either side match.
 */
package com.belsaro.mdc.android.script.model;

/**
 * One intent extra as name and text value, exchanged with scripts as JSON.
 */
public class JSIntentExtra extends AJSModel {

	private String name;
	private String value;

	public JSIntentExtra() {}

	public JSIntentExtra(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String getScript(){
		String script = "";

		script += "function JSIntentExtra(name,value) {\n";
		script += "     this.name = name;\n";
		script += "     this.value = value;\n";
		script += "}\n\n";

		return script;
	}
}
