/*
 * Fetches the solution through MPDataLoader and parses it with Gson, from either a string or a
 * stream. The cache key is the solutions URL built with a null argument, and the data is shared
 * across languages.
 */
package com.quadarix.mapssdk;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;

/** The solution does not depend on the language. */
final class SolutionLoader extends MPDataLoader<Solution> {
    SolutionLoader() {
        // With the language ignored, a language switch reuses the same cached solution instead of
        // loading it again.
        useCurrentLanguage = false;
    }

    @Override
    protected final void loadData(OnMPDataReadyListener<Solution> listener) {
        // cacheKey is assigned before load, so the key is in place when load runs.
        cacheKey = LoadRequest.syncSolutionsUrl(null);
        load(cacheKey, listener);
    }

    @Override
    protected final Solution parseString(String json) {
        return new Gson().fromJson(json, Solution.class);
    }

    @Override
    protected final Solution parseStream(InputStream stream) {
        return new Gson().fromJson(new InputStreamReader(stream), Solution.class);
    }
}
