/*
 * Carries a login redirect target of server URL, server area and app token. The constructor stores
 * syncUrl and syncArea as serverUrl and serverArea.
 */
package com.belsaro.mdc.android.sync.model;

import com.belsaro.android.lib.model.JSONModel;

public class RedirectLogin extends JSONModel {
	private String serverUrl;
	private String serverArea;
	private String appToken;

	public RedirectLogin(String syncUrl, String syncArea, String appToken) {
		this.serverUrl = syncUrl;
		this.serverArea = syncArea;
		this.appToken = appToken;
	}

	public String getServerUrl() {
		return serverUrl;
	}
	public String getServerArea() {
		return serverArea;
	}
	public String getAppToken() {
		return appToken;
	}
}
