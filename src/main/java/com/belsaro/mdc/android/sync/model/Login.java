/*
 * Pairs a user profile with the extra login data as one value; both are set only by the
 * constructor and returned as the same references.
 */
package com.belsaro.mdc.android.sync.model;

import com.belsaro.android.lib.model.JSONModel;

public class Login extends JSONModel {
	private UserProfile userProfile;
	private LoginExtraData loginExtraData;

	public Login(UserProfile userProfile, LoginExtraData loginExtraData) {
		this.userProfile = userProfile;
		this.loginExtraData = loginExtraData;
	}


	public UserProfile getUserProfile() {
		return userProfile;
	}

	public LoginExtraData getLoginExtraData() {
		return loginExtraData;
	}
}
