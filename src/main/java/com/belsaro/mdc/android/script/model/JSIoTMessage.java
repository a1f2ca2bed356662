/*
 * Holds an IoT command for a destination client id, with pin, value and interval, in public fields
 * left at Java defaults until set; getScript emits a script constructor taking the five values in
 * field order.
 */
package com.belsaro.mdc.android.script.model;

public class JSIoTMessage extends AJSModel {

	public String destinationClientId;
	public String command;
	public String pin;
	public String value;
	public int interval ;

	@Override
	public String getScript(){
		String script = "";

		script += "function JSIoTMessage(destinationClientId,command,pin,value,interval) {\n";
		script += "     this.destinationClientId = destinationClientId;\n";
		script += "     this.command = command;\n";
		script += "     this.pin = pin;\n";
		script += "     this.value = value;\n";
		script += "     this.interval = interval;\n";
		script += "}\n\n";

		return script;
	}
}
