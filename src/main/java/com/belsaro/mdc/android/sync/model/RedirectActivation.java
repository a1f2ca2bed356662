/*
 * Carries the target of an activation redirect: a server URL and area, plus an auth provider, an
 * ID token and an app token, all fixed at construction.
 */
package com.belsaro.mdc.android.sync.model;

import com.belsaro.android.lib.model.JSONModel;

public class RedirectActivation extends JSONModel {
	private String serverUrl;
	private String serverArea;
	private String authProvider;
	private String authIdToken;
	private String appToken;

	/**
	 * The syncUrl and syncArea arguments are stored as serverUrl and serverArea, which the getters
	 * return.
	 */
	public RedirectActivation(String syncUrl, String syncArea, String authProvider, String authIdToken, String appToken) {
		this.serverUrl = syncUrl;
		this.serverArea = syncArea;
		this.authProvider = authProvider;
		this.authIdToken = authIdToken;
		this.appToken = appToken;
	}

	public String getServerUrl() {
		return serverUrl;
	}
	public String getServerArea() {
		return serverArea;
	}
	public String getAuthProvider() {
		return authProvider;
	}
	public String getAuthIdToken() {
		return authIdToken;
	}
	public String getAppToken() {
		return appToken;
	}
}
