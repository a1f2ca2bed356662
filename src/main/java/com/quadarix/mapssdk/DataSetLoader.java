/*
 * Loads the DataSet JSON through the MPDataLoader pipeline (memory cache, then disk cache, then
 * network) and parses it with Gson. The constructor sets the base loader's fields before any load
 * runs. cacheKey is both the URL fetched and the name of the cache file.
 */
package com.quadarix.mapssdk;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class DataSetLoader extends MPDataLoader<DataSet> {

    DataSetLoader() {
        fileSuffix = "_dataset_";
        // Memory entries use QuadaRix.buildDataKey() rather than the no-language key.
        useCurrentLanguage = true;
        failureCode = 10;
        errorCode = 11;
        // The base load(cacheKey, listener) call in loadData depends on this value being set here.
        cacheKey = LoadRequest.syncDatasetUrl(QuadaRix.getAPIKey());
    }

    @Override
    protected final void loadData(OnMPDataReadyListener<DataSet> listener) {
        load(cacheKey, listener);
    }

    @Override
    protected final DataSet parseString(String jsonStr) throws IOException, JsonIOException, JsonSyntaxException {
        final Gson gson = new Gson();
        return gson.fromJson(jsonStr, new TypeToken<DataSet>(){}.getType());
    }

    @Override
    protected final DataSet parseStream(final InputStream stream) throws IOException, JsonIOException, JsonSyntaxException {
        final Gson gson = new Gson();
        // The reader is not closed here; readFromDisk closes the underlying stream after parsing.
        return gson.fromJson(new InputStreamReader(stream), new TypeToken<DataSet>(){}.getType());
    }

}
