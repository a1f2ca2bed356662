/*
 * Loads the building list. loadData keys the request by the buildings URL and calls load. parse
 * reads a JSON array with Gson into a BuildingCollection, whose constructor marks every building
 * as added.
 */
package com.quadarix.mapssdk;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

final class BuildingLoader extends MPDataLoader<BuildingCollection> {
    @Override
    protected final void loadData(OnMPDataReadyListener<BuildingCollection> listener) {
        cacheKey = LoadRequest.syncBuildingsUrl(null, null);
        load(cacheKey, listener);
    }

    private static BuildingCollection parse(Reader reader) {
        // The TypeToken keeps the element type, so Gson builds Building objects rather than
        // generic maps.
        ArrayList<Building> buildings = new Gson().fromJson(reader, new TypeToken<ArrayList<Building>>() {}.getType());
        // Gson returns null for empty input; the loader then returns null rather than an empty
        // collection.
        return buildings != null ? new BuildingCollection(buildings) : null;
    }

    @Override
    protected final BuildingCollection parseString(String json) {
        return parse(new StringReader(json));
    }

    @Override
    protected final BuildingCollection parseStream(InputStream stream) {
        return parse(new InputStreamReader(stream));
    }
}
