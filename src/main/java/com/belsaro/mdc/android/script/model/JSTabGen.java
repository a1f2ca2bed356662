/*
 * Wraps a TabGen record in public fields with the table name, key, twenty value slots and an
 * optional first segment, so the data can be exchanged with script code and turned back into a
 * TabGen. The two-argument constructor copies one record in, getTabGen builds a new record from
 * the fields, and getScript emits a matching JavaScript constructor. The first segment is handled
 * by JSTabGenFirstSegment in both directions. It is copied in only when the source record has one
 * and is reattached only when this field is non-null.
 */
package com.belsaro.mdc.android.script.model;

import com.belsaro.mdc.android.model.TabGen;

public class JSTabGen extends AJSModel {

	/**
	 * Every field starts as an empty string, so an instance made with the no-argument constructor
	 * gives getTabGen empty values rather than nulls.
	 */
	public String tabname = "";
	public String key = "";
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
	public String val11 = "";
	public String val12 = "";
	public String val13 = "";
	public String val14 = "";
	public String val15 = "";
	public String val16 = "";
	public String val17 = "";
	public String val18 = "";
	public String val19 = "";
	public String val20 = "";
		
	/**
	 * Stays null when the source record has no first segment, which matches the null the generated
	 * script assigns.
	 */
	public JSTabGenFirstSegment tabgenfirstsegment = null;
	
	public JSTabGen(){}
	
	/**
	 * The flag picks the getter family for val01 to val20: true reads getCompleteValNN and false
	 * reads getValNN. Tab name, key and segment are copied the same way in both cases. tg must not
	 * be null.
	 */
	public JSTabGen(TabGen tg, boolean tgCompleteValue){
		this.tabname = tg.getTabName();
		this.key = tg.getKey();
		if(tgCompleteValue){
			this.val01 = tg.getCompleteVal01();
			this.val02 = tg.getCompleteVal02();
			this.val03 = tg.getCompleteVal03();
			this.val04 = tg.getCompleteVal04();
			this.val05 = tg.getCompleteVal05();
			this.val06 = tg.getCompleteVal06();
			this.val07 = tg.getCompleteVal07();
			this.val08 = tg.getCompleteVal08();
			this.val09 = tg.getCompleteVal09();
			this.val10 = tg.getCompleteVal10();
			this.val11 = tg.getCompleteVal11();
			this.val12 = tg.getCompleteVal12();
			this.val13 = tg.getCompleteVal13();
			this.val14 = tg.getCompleteVal14();
			this.val15 = tg.getCompleteVal15();
			this.val16 = tg.getCompleteVal16();
			this.val17 = tg.getCompleteVal17();
			this.val18 = tg.getCompleteVal18();
			this.val19 = tg.getCompleteVal19();
			this.val20 = tg.getCompleteVal20();
		}else{
			this.val01 = tg.getVal01();
			this.val02 = tg.getVal02();
			this.val03 = tg.getVal03();
			this.val04 = tg.getVal04();
			this.val05 = tg.getVal05();
			this.val06 = tg.getVal06();
			this.val07 = tg.getVal07();
			this.val08 = tg.getVal08();
			this.val09 = tg.getVal09();
			this.val10 = tg.getVal10();
			this.val11 = tg.getVal11();
			this.val12 = tg.getVal12();
			this.val13 = tg.getVal13();
			this.val14 = tg.getVal14();
			this.val15 = tg.getVal15();
			this.val16 = tg.getVal16();
			this.val17 = tg.getVal17();
			this.val18 = tg.getVal18();
			this.val19 = tg.getVal19();
			this.val20 = tg.getVal20();
		}
		
		// The null check keeps tabgenfirstsegment null for records without a segment, because
		// wrapping a null segment would dereference it.
		if(tg.getTabGenFirstSegment()!=null){
			tabgenfirstsegment = new JSTabGenFirstSegment(tg.getTabGenFirstSegment());
		}
	}
	
	public TabGen getTabGen(){
		// The argument order must follow TabGen's constructor: tabname, key, then val01 to val20.
		// All of them are Strings, so swapping two would move values between columns without any
		// compile error. Values go in as stored, so an instance built with the flag true passes
		// the complete values to this constructor.
		TabGen retval = new TabGen(tabname, key, val01, val02, val03, val04, val05, val06, val07, val08, val09, val10, val11, val12, val13, val14, val15, val16, val17, val18, val19, val20);
		if(tabgenfirstsegment != null){
			retval.setTabGenFirstSegment(tabgenfirstsegment.getTgFirstSegment());
		}
		return retval;
	}
	

	@Override
	public String getScript() {
		String script = "";
		// The generated property names must match the Java field names because both describe the
		// same object to script code. The script constructor takes only tabname and key and leaves
		// every other property at its empty or null default.
		script += "function JSTabGen(tabname,key) {\n";
		script += "     this.tabname = tabname;\n" ;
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
		script += "     this.val11 = \"\";\n";
		script += "     this.val12 = \"\";\n";
		script += "     this.val13 = \"\";\n";
		script += "     this.val14 = \"\";\n";
		script += "     this.val15 = \"\";\n";
		script += "     this.val16 = \"\";\n";
		script += "     this.val17 = \"\";\n";
		script += "     this.val18 = \"\";\n";
		script += "     this.val19 = \"\";\n";
		script += "     this.val20 = \"\";\n";
		script += "     this.tabgenfirstsegment = null;\n";
		script += "}\n\n";		
		return script;
	}
}
