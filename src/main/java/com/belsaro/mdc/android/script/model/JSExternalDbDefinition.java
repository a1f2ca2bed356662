/*
 * Fixed description of an external database: validity, path, and whether it is read-only or may be
 * created; getScript adds no script.
 */
package com.belsaro.mdc.android.script.model;

public class JSExternalDbDefinition extends AJSModel {

	private boolean 	isValid				= false;
	private String 		path				= "";
	private boolean 	readOnly			= false;
	private boolean 	createIfNecessary	= false;

	/**
	 * Every field is overwritten here, so a null path argument is stored as null despite the
	 * empty-string default.
	 */
	public JSExternalDbDefinition(boolean isValid, String path, boolean readOnly, boolean createIfNecessary) {
		super();
		this.isValid			= isValid;
		this.path				= path;
		this.readOnly			= readOnly;
		this.createIfNecessary	= createIfNecessary;
	}

	public boolean isValid() {
		return isValid;
	}
	public String getPath() {
		return path;
	}
	public boolean isReadOnly() {
		return readOnly;
	}
	public boolean isCreateIfNecessary() {
		return createIfNecessary;
	}

	@Override
	public String getScript(){ return ""; }
}
