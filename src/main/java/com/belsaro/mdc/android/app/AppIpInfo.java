/*
 * Lazily creates one instance holding a single OkHttpClient. refreshAndStore reads the "ipinfourl"
 * setting and returns before building any request when it is blank or App reports no network.
 * Otherwise it enqueues an asynchronous GET, and on OkHttp's callback thread a successful body,
 * trimmed, replaces the "ipinfo" setting.
 */
package com.belsaro.mdc.android.app;

import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.log.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Keeps the device's public IP information (the JSON answer of an IP information service) in the
 * setting "ipinfo", where the metrics upload and the scripts read it. The service address is the
 * setting "ipinfourl"; while it is empty nothing is requested.
 */
public class AppIpInfo {

	private static final String TAG = "APP_IPINFO";

	private static AppIpInfo instance = null;

	private final OkHttpClient mOkHttpClient = new OkHttpClient();

	private AppIpInfo() {
	}

	/**
	 * Synchronized so that two first callers can't create two instances, and with them two HTTP
	 * clients.
	 */
	public static synchronized AppIpInfo getInstance() {
		if (instance == null) {
			instance = new AppIpInfo();
		}
		return instance;
	}

	/**
	 * Asks the service in the background and stores its answer when it is a success; failures are
	 * only logged and the last stored value stays.
	 */
	public void refreshAndStore() {
		final String url = StringUtils.trim(AppConfig.getInstance().getStringValue("ipinfourl"));
		if (url.isEmpty() || !App.getInstance().isNetworkAvailable()) {
			return;
		}
		try {
			Request request = new Request.Builder().url(url).get().build();
			mOkHttpClient.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Logger.d(TAG, "refreshAndStore failed: " + e.getMessage());
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					// The response is closed in finally on every path, so its connection is
					// released even when reading the body throws.
					try {
						if (response.isSuccessful() && response.body() != null) {
							AppConfig.getInstance().setValue("ipinfo", StringUtils.trim(response.body().string()));
						} else {
							Logger.d(TAG, "refreshAndStore http " + response.code());
						}
					} finally {
						response.close();
					}
				}
			});
		} catch (Exception e) {
			Logger.e(TAG, "refreshAndStore", e);
		}
	}
}
