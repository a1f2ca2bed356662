/*
 * Plain data object with public mutable fields that are read directly; getScript returns "", so no
 * JavaScript constructor is emitted for this type.
 */
package com.belsaro.mdc.android.script.model;

/**
 * Reply of a server script function as seen by scripts: the server's result code (-1 when the
 * call did not succeed) and its data.
 */
public class JSCallFunctionResponse extends AJSModel {

	public int responseCode;
	public String responseData;

	public JSCallFunctionResponse(int responseCode, String responseData) {
		this.responseCode = responseCode;
		this.responseData = responseData;
	}

	@Override
	public String getScript(){ return ""; }
}
