/*
 * Mirrors a TabGenSegment with table name, key, record type and ten value slots for script code,
 * and converts it back through getTgFirstSegment. JSTabGen uses it for its optional first segment.
 * getScript emits a rectype constant map along with the constructor.
 */
package com.belsaro.mdc.android.script.model;

import com.belsaro.mdc.android.model.TabGenSegment;

public class JSTabGenFirstSegment extends AJSModel {
	
	public String tabname = "";
	public String key = "";
	public String rectype = ""; // LIST | DETAIL
	public String val01 = "";
	public String val02 = "";
	public String val03 = "";
	public String val04 = "";
	public String val05 = "";
	public String val06 = "";
	public String val07 = "";
	public String val08 = "";
	public String val09 = "";
	public String val10 = "";
	
	public JSTabGenFirstSegment(){}
	
	/**
	 * reckey is stored as key, and tgS1 must not be null.
	 */
	public JSTabGenFirstSegment(TabGenSegment tgS1){
		this.tabname = tgS1.getTabname();
		this.key = tgS1.getReckey();
		this.rectype = tgS1.getRectype();
		this.val01 = tgS1.getVal01();
		this.val02 = tgS1.getVal02();
		this.val03 = tgS1.getVal03();
		this.val04 = tgS1.getVal04();
		this.val05 = tgS1.getVal05();
		this.val06 = tgS1.getVal06();
		this.val07 = tgS1.getVal07();
		this.val08 = tgS1.getVal08();
		this.val09 = tgS1.getVal09();
		this.val10 = tgS1.getVal10();
	}
	
	public TabGenSegment getTgFirstSegment(){
		// TabGenSegment's constructor takes key, rectype and tabname in that order, which differs
		// from the field order here. The literal 1 and the trailing 0 fill arguments that this
		// model does not carry.
		return new TabGenSegment(key, rectype, tabname, 1, val01, val02, val03, val04, val05, val06, val07, val08, val09, val10, 0);
	}

	@Override
	public String getScript() {
		String script = "";
		
		// ENUM 
		script += "var FIRSTSEGMENT_RECTYPE = {\n";
		// The map values are the exact strings rectype holds, so script code can compare rectype
		// against these entries.
		script += "      'RECTYPE_LIST' : 'LIST',\n" ;
		script += "      'RECTYPE_DETAIL' : 'DETAIL'\n";
		script += "};\n\n";
		
		// The script constructor takes tabname, key and rectype, and all ten values start as empty
		// strings.
		script += "function JSTabGenFirstSegment(tabname,key,rectype) {\n";
		script += "     this.tabname = tabname;\n" ;
		script += "     this.key = key;\n";
		script += "     this.rectype = rectype;\n";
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
