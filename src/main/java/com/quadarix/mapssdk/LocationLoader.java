/*
 * Loads the locations with an MPDataLoader and compares each result with the ids of the previous
 * load to produce LocationChanges. refresh changes the request and resets the loaded data.
 * clearCache also forgets the known ids, so the next load reports every location as added.
 * toChanges and clearCache share knownIds under the instance lock.
 */
package com.quadarix.mapssdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.quadarix.mapssdk.errors.MIError;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Loads the locations and reports them as changes against the previous load: new ids are added,
 * known ids updated, and ids no longer sent deleted.
 */
final class LocationLoader {
    private final Data data = new Data();
    private final HashSet<String> knownIds = new HashSet<>();
    /**
     * The initial request is made with null arguments; refresh replaces it.
     */
    private LoadRequest request = LoadRequest.create(null, null);

    private final class Data extends MPDataLoader<List<Location>> {
        @Override
        protected void loadData(OnMPDataReadyListener<List<Location>> listener) {
            // The request url serves as the cache key, so different requests are cached apart.
            cacheKey = request.getUrl();
            load(cacheKey, listener);
        }

        private List<Location> parse(Reader reader) {
            // Geometry is abstract, so Gson needs the registered deserializer to build its
            // concrete types.
            Gson gson = new GsonBuilder().registerTypeAdapter(Geometry.class, new GeometryDeserializer()).create();
            return gson.fromJson(reader, new TypeToken<ArrayList<Location>>() {}.getType());
        }

        @Override
        protected List<Location> parseString(String json) {
            return parse(new StringReader(json));
        }

        @Override
        protected List<Location> parseStream(InputStream stream) {
            return parse(new InputStreamReader(stream));
        }
    }

    final void load(OnMPDataReadyListener<LocationChanges> listener) {
        // The changes are worked out on the thread that delivers the data, and the error is passed
        // on unchanged.
        data.load((locations, error) -> listener.onMPDataReady(toChanges(locations, error), error));
    }

    private synchronized LocationChanges toChanges(List<Location> locations, MIError error) {
        List<MPLocation> added = new ArrayList<>();
        List<MPLocation> updated = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        if (locations != null) {
            HashMap<String, Location> byId = new HashMap<>();
            for (Location l : locations) {
                // Entries lacking an id, geometry or properties are skipped. A known id sent only
                // in such an entry therefore counts as deleted. With a duplicate id, the entry
                // that comes later wins.
                if (l.id != null && l.geometry != null && l.properties != null) {
                    byId.put(l.id, l);
                }
            }
            // Example: known ids {a, b} and a new list [b, c] give c added, b updated and a
            // deleted, and the known ids become {b, c}.
            for (Location l : byId.values()) {
                (knownIds.contains(l.id) ? updated : added).add(new MPLocation(l));
            }
            for (String id : knownIds) {
                if (!byId.containsKey(id)) {
                    deleted.add(id);
                }
            }
            knownIds.clear();
            knownIds.addAll(byId.keySet());
        } else if (error != null) {
            // On a failed load the lists are null and the known ids are kept for the next
            // comparison. A null list without an error gives three empty lists instead.
            return new LocationChanges(null, null, null);
        }
        return new LocationChanges(added, updated, deleted);
    }

    /** The next load uses this request (e.g. other user roles) and skips the data held in memory. */
    final void refresh(LoadRequest request) {
        this.request = request;
        data.reset();
    }

    final synchronized void clearCache() {
        data.reset();
        knownIds.clear();
    }
}
