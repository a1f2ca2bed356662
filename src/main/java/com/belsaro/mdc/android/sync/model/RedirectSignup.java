/*
 * Carries a signup redirect target, a server URL and area, taken from the constructor's syncUrl
 * and syncArea and exposed through getters.
 */
package com.belsaro.mdc.android.sync.model;

import com.belsaro.android.lib.model.JSONModel;

public class RedirectSignup extends JSONModel {
	private String serverUrl;
	private String serverArea;

	public RedirectSignup(String syncUrl, String syncArea) {
		this.serverUrl = syncUrl;
		this.serverArea = syncArea;
	}

	public String getServerUrl() {
		return serverUrl;
	}
	public String getServerArea() {
		return serverArea;
	}
}
