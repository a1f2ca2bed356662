/*
 * Immutable account state handed to SCUserStatusCallback, mirroring RespUserStatus but holding a
 * UserProfile. The expired flag and the expiry time are stored exactly as given: nothing here
 * compares the time with the clock or with the flag.
 */
package com.belsaro.mdc.android.sync.model;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Account state from the server's user status: the profile and whether the password has expired
 * (passwordExpirationUtc: expiry time in UTC milliseconds).
 */
public class UserStatus extends JSONModel {
	private UserProfile userProfile;
	private long passwordExpirationUtc;
	private boolean passwordExpired;

	public UserStatus(UserProfile userProfile, long passwordExpirationUtc, boolean passwordExpired) {
		this.userProfile = userProfile;
		this.passwordExpirationUtc = passwordExpirationUtc;
		this.passwordExpired = passwordExpired;
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}

	public long getPasswordExpirationUtc() {
		return passwordExpirationUtc;
	}

	public boolean getPasswordExpired() {
		return passwordExpired;
	}
}
