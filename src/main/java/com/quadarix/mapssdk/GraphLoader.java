/*
 * Loads the route network data through MPDataLoader and parses it with Gson from either a string
 * or a stream.
 */
package com.quadarix.mapssdk;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;

final class GraphLoader extends MPDataLoader<GraphCollection> {
    @Override
    protected final void loadData(OnMPDataReadyListener<GraphCollection> listener) {
        // Builds the cache key from the graph sync url with both arguments null. load then uses
        // that key to fetch and cache the data.
        cacheKey = LoadRequest.syncGraphUrl(null, null);
        load(cacheKey, listener);
    }

    @Override
    protected final GraphCollection parseString(String json) {
        return new Gson().fromJson(json, GraphCollection.class);
    }

    @Override
    protected final GraphCollection parseStream(InputStream stream) {
        // The reader uses the platform default charset, which is UTF-8 on Android.
        return new Gson().fromJson(new InputStreamReader(stream), GraphCollection.class);
    }
}
