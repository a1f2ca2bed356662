/*
 * Exposes only the device name, as a public field; getScript returns "".
 */
package com.belsaro.mdc.android.script.model;

/**
 * The connected KDC scanner as seen by scripts.
 */
public class JSKDCDevice extends AJSModel {

	public String name;

	public JSKDCDevice(String name) {
		this.name = name;
	}

	@Override
	public String getScript(){ return ""; }
}
