/*
 * Loads the category list. loadData keys the request by the categories URL and calls load. parse
 * reads a JSON array with Gson into a CategoryCollection.
 */
package com.quadarix.mapssdk;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

final class CategoryLoader extends MPDataLoader<CategoryCollection> {
    @Override
    protected final void loadData(OnMPDataReadyListener<CategoryCollection> listener) {
        cacheKey = LoadRequest.syncCategoriesUrl(null, null);
        load(cacheKey, listener);
    }

    private static CategoryCollection parse(Reader reader) {
        // The TypeToken preserves the element type so Gson creates Category objects.
        ArrayList<Category> categories = new Gson().fromJson(reader, new TypeToken<ArrayList<Category>>() {}.getType());
        // Empty input makes Gson return null, and then the loader's result is null as well.
        return categories != null ? new CategoryCollection(categories) : null;
    }

    @Override
    protected final CategoryCollection parseString(String json) {
        return parse(new StringReader(json));
    }

    @Override
    protected final CategoryCollection parseStream(InputStream stream) {
        return parse(new InputStreamReader(stream));
    }
}
