/*
 * Holds a user's account identity, profile, language and country settings and two token strings.
 * They are set once through the twelve-argument constructor and read through getters, and the
 * class has no setters. getScript returns null, so unlike the other models it contributes no
 * JavaScript text.
 */
package com.belsaro.mdc.android.script.model;

public class JSUser extends AJSModel {

	private String userName;
	private String userId;
	private String name;
	private String surname;
	private String email;
	private String userProfilePhoto;
	private String userProfileExtra;


	private String langApps;
	private String langDevice;
	private String countryDevice; 

	private String accessToken;
	private String idToken;
	
	/**
	 * The no-argument constructor leaves every field null.
	 */
	public JSUser(){}

	/**
	 * All twelve parameters are Strings, so passing them in the wrong order silently swaps values.
	 * The two tokens come last.
	 */
	public JSUser(String userName, String userId, String name, String surname, String email, String userProfilePhoto, String userProfileExtra, String langApps, String langDevice, String countryDevice, String accessToken, String idToken) {
		this.userName = userName;
		this.userId = userId;
		this.name = name;
		this.surname = surname;
		this.email = email;
		this.userProfilePhoto = userProfilePhoto;
		this.userProfileExtra = userProfileExtra;
		this.langApps = langApps;
		this.langDevice = langDevice;
		this.countryDevice = countryDevice;
		this.accessToken = accessToken;
		this.idToken = idToken;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public String getSurname() {
		return surname;
	}

	public String getEmail() {
		return email;
	}



	public String getLangApps() {
		return langApps;
	}

	public String getLangDevice() {
		return langDevice;
	}

	public String getCountryDevice() {
		return countryDevice;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getIdToken() {
		return idToken;
	}

	public String getUserProfilePhoto() {
		return userProfilePhoto;
	}

	public String getUserProfileExtra() {
		return userProfileExtra;
	}

	@Override
	public String getScript() {
		// Returns null instead of an empty string, so this model has no script-side constructor.
		return null;
	}
}
