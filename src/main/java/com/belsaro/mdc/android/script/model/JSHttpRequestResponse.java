/*
 * Public mutable fields that are read directly; getScript returns "", so no script-side
 * constructor is defined for this type.
 */
package com.belsaro.mdc.android.script.model;

/**
 * Reply of JSMUtil.httpRequest as seen by scripts: the HTTP status code (-1 when no reply came)
 * and the body text.
 */
public class JSHttpRequestResponse extends AJSModel {

	public int responseCode;
	public String responseData;

	public JSHttpRequestResponse(int responseCode, String responseData) {
		this.responseCode = responseCode;
		this.responseData = responseData;
	}

	@Override
	public String getScript(){ return ""; }
}
