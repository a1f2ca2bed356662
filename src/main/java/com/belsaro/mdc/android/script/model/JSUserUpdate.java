/*
 * Carries the four profile values a user update can hold: name, surname, profile photo and profile
 * extra. They are set only through the constructor and read through getters. getScript emits a
 * JavaScript constructor taking the same four values in the same order.
 */
package com.belsaro.mdc.android.script.model;

public class JSUserUpdate extends AJSModel {

	private String name;
	private String surname;
	private String userProfilePhoto;
	private String userProfileExtra;

	public JSUserUpdate(){}

	/**
	 * All parameters are Strings, so their order must match the script constructor's name,
	 * surname, userProfilePhoto, userProfileExtra.
	 */
	public JSUserUpdate(String name, String surname, String userProfilePhoto, String userProfileExtra) {
		this.name = name;
		this.surname = surname;
		this.userProfilePhoto = userProfilePhoto;
		this.userProfileExtra = userProfileExtra;
	}

	public String getName() {
		return name;
	}

	public String getSurname() {
		return surname;
	}

	public String getUserProfilePhoto() {
		return userProfilePhoto;
	}

	public String getUserProfileExtra() {
		return userProfileExtra;
	}

	@Override
	public String getScript() {
		String script = "";
		// Unlike the table models, this script constructor takes every property as an argument
		// instead of defaulting to empty strings.
		script += "function JSUserUpdate(name,surname,userProfilePhoto,userProfileExtra) {\n";
		script += "     this.name = name;\n";
		script += "     this.surname = surname;\n";
		script += "     this.userProfilePhoto = userProfilePhoto;\n";
		script += "     this.userProfileExtra = userProfileExtra;\n";
		script += "}\n\n";
		return script;
	}

}
