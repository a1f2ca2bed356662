/*
 * Holds the two values of a signup result, fixed by the constructor and read back through getters;
 * there are no setters, so an instance passed to a callback does not change afterwards.
 */
package com.belsaro.mdc.android.sync.model;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Outcome of a signup: when verificationCodeSent is true the user must confirm a code before a
 * login, so no login follows.
 */
public class Signup extends JSONModel {
	private SignupExtraData signupExtraData;
	private boolean verificationCodeSent;

	public Signup(SignupExtraData signupExtraData, boolean verificationCodeSent) {
		this.signupExtraData = signupExtraData;
		this.verificationCodeSent = verificationCodeSent;
	}

	public SignupExtraData getSignupExtraData() {
		return signupExtraData;
	}

	public boolean isVerificationCodeSent() {
		return verificationCodeSent;
	}
}
