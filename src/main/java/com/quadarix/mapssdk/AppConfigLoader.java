/*
 * Loads the app configuration through MPDataLoader. loadData stores the app-config URL as cacheKey
 * and starts load with it. parseString and parseStream use Gson to turn JSON text or a stream into
 * an AppConfig.
 */
package com.quadarix.mapssdk;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;

final class AppConfigLoader extends MPDataLoader<AppConfig> {
    AppConfigLoader() {
        failureCode = 10;
        errorCode = 11;
    }

    @Override
    protected final void loadData(OnMPDataReadyListener<AppConfig> listener) {
        // Both URL arguments are null here.
        cacheKey = LoadRequest.syncAppConfigUrl(null, null);
        load(cacheKey, listener);
    }

    @Override
    protected final AppConfig parseString(String json) {
        return new Gson().fromJson(json, AppConfig.class);
    }

    @Override
    protected final AppConfig parseStream(InputStream stream) {
        return new Gson().fromJson(new InputStreamReader(stream), AppConfig.class);
    }
}
