/*
 * Carries a table definition of name, description and twenty column descriptions between a
 * TabGenDef and script code. The constructor copies those twenty-two values in. getTabGenDef
 * builds a new TabGenDef from them and fills the constructor's remaining arguments with fixed
 * defaults. getScript emits a JavaScript constructor with the same property names.
 */
package com.belsaro.mdc.android.script.model;

import com.belsaro.mdc.android.model.TabGenDef;

public class JSTabGenDef extends AJSModel {
	
	/**
	 * The description fields are private and have no getters here, so script code cannot read them
	 * through this Java class. They start as null, unlike tabname and tabdesc, so a no-argument
	 * instance passes twenty nulls to TabGenDef.
	 */
	private String descVal01;
	private String descVal02;
	private String descVal03;
	private String descVal04;
	private String descVal05;
	private String descVal06;
	private String descVal07;
	private String descVal08;
	private String descVal09;
	private String descVal10;
	private String descVal11;
	private String descVal12;
	private String descVal13;
	private String descVal14;
	private String descVal15;
	private String descVal16;
	private String descVal17;
	private String descVal18;
	private String descVal19;
	private String descVal20;
	
	public String tabname = "";
	public String tabdesc = "";
	
	public JSTabGenDef(){}
	
	/**
	 * Each value is copied straight from its matching getter, and tgDef must not be null.
	 */
	public JSTabGenDef(TabGenDef tgDef){
		this.tabname = tgDef.getTabName();
		this.tabdesc = tgDef.getTabDesc();
		this.descVal01 = tgDef.getDescVal01();
		this.descVal02 = tgDef.getDescVal02();
		this.descVal03 = tgDef.getDescVal03();
		this.descVal04 = tgDef.getDescVal04();
		this.descVal05 = tgDef.getDescVal05();
		this.descVal06 = tgDef.getDescVal06();
		this.descVal07 = tgDef.getDescVal07();
		this.descVal08 = tgDef.getDescVal08();
		this.descVal09 = tgDef.getDescVal09();
		this.descVal10 = tgDef.getDescVal10();
		this.descVal11 = tgDef.getDescVal11();
		this.descVal12 = tgDef.getDescVal12();
		this.descVal13 = tgDef.getDescVal13();
		this.descVal14 = tgDef.getDescVal14();
		this.descVal15 = tgDef.getDescVal15();
		this.descVal16 = tgDef.getDescVal16();
		this.descVal17 = tgDef.getDescVal17();
		this.descVal18 = tgDef.getDescVal18();
		this.descVal19 = tgDef.getDescVal19();
		this.descVal20 = tgDef.getDescVal20();
	}
	
	public TabGenDef getTabGenDef(){
		// After tabdesc come three zeros, two empty strings and a zero, which fill TabGenDef
		// arguments this model does not hold. Whatever the source definition had there is not kept
		// on a round trip. The twenty descriptions follow in order 01 to 20.
		return new TabGenDef(tabname , tabdesc, 0, 0, 0,
				   "",
				   "",
				   0,
				   descVal01,descVal02, descVal03, descVal04,
				   descVal05,descVal06, descVal07, descVal08,
				   descVal09,descVal10, descVal11, descVal12,
				   descVal13,descVal14, descVal15, descVal16,
				   descVal17,descVal18, descVal19, descVal20);
	}

	@Override
	public String getScript() {
		String script = "";
		// The script constructor takes only tabname and starts tabdesc and all descriptions as
		// empty strings, while the Java description fields start as null.
		script += "function JSTabGenDef(tabname) {\n";
		script += "     this.tabname = tabname;\n" ;
		script += "     this.tabdesc = \"\";\n";
		script += "     this.descVal01 = \"\";\n";
		script += "     this.descVal02 = \"\";\n";
		script += "     this.descVal03 = \"\";\n";
		script += "     this.descVal04 = \"\";\n";
		script += "     this.descVal05 = \"\";\n";
		script += "     this.descVal06 = \"\";\n";
		script += "     this.descVal07 = \"\";\n";
		script += "     this.descVal08 = \"\";\n";
		script += "     this.descVal09 = \"\";\n";
		script += "     this.descVal10 = \"\";\n";
		script += "     this.descVal11 = \"\";\n";
		script += "     this.descVal12 = \"\";\n";
		script += "     this.descVal13 = \"\";\n";
		script += "     this.descVal14 = \"\";\n";
		script += "     this.descVal15 = \"\";\n";
		script += "     this.descVal16 = \"\";\n";
		script += "     this.descVal17 = \"\";\n";
		script += "     this.descVal18 = \"\";\n";
		script += "     this.descVal19 = \"\";\n";
		script += "     this.descVal20 = \"\";\n";
		script += "}\n\n";
		return script;
	}

}
