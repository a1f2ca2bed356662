/*
 * Lazily creates the single queue bound to the App context. App.getInstance must already be set,
 * that is Application.onCreate must have run, before the first call.
 */
package com.belsaro.mdc.android.app;

import com.belsaro.mdc.android.store.cache.ACacheFileToSend;

/**
 * The app's queue of files waiting to be sent (photos, signatures, uploads of the answers), one
 * instance for the whole app, kept in the cache file "cache-filetosend.json".
 */
public class AppCache extends ACacheFileToSend {

	private static AppCache cacheFileToSendInstance = null;

	private AppCache() {
		super(App.getInstance());
	}

	public static synchronized AppCache getCacheFileToSendInstance() {
		if (cacheFileToSendInstance == null) {
			cacheFileToSendInstance = new AppCache();
		}
		return cacheFileToSendInstance;
	}
}
