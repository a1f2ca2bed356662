/*
 * Loads venues as an MPDataLoader and merges each fresh download into the venue collection already
 * held for the current data key. Both parse methods turn a JSON array of Venue into a
 * VenueCollection, or return null when Gson yields null. mergeVenues keeps the existing Venue
 * object when ids match and updates its fields in place. It sets merge state 1 on venues found
 * only in the download, 2 on matched ones and 3 on those found only in the current collection.
 */
package com.quadarix.mapssdk;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class VenueLoader extends MPDataLoader {

    @Override
    protected final void mergeVenues(Object data) {

        VenueCollection collection = (VenueCollection) data;

        String key = QuadaRix.buildDataKey();

        boolean merged = false;
        VenueCollection current = (VenueCollection) venueCollections.get(key);

        // Without a collection under this key, the downloaded one is stored as it is further down.
        if (current != null) {
            // The collection is flagged as merging from here until its new list and index are in
            // place.
            current.setMerging(true);

            List<Venue> downloaded = collection.venues;
            List<Venue> merger = new ArrayList<>(downloaded.size());
            HashMap<String, Venue> dstVenues = current.venuesIds;

            // The download is walked from its end, so merger holds it reversed: with current [A,
            // B] and download [B, C], C enters as state 1, the existing B is updated as state 2,
            // and merger is [C, B].
            for (int i = downloaded.size() - 1; i >= 0; --i) {
                Venue dVenue = downloaded.get(i);
                Venue cVenue = dstVenues.get(dVenue.getId());
                if (cVenue != null) {

                    cVenue.name = dVenue.name;
                    cVenue.anchor = dVenue.anchor;
                    cVenue.venueInfo = dVenue.venueInfo;
                    cVenue.geometry = dVenue.geometry;
                    cVenue.floorNames = dVenue.floorNames;
                    cVenue.defaultFloor = dVenue.defaultFloor;
                    cVenue.graphId = dVenue.graphId;
                    cVenue.tilesUrl = dVenue.tilesUrl;
                    cVenue.styles = dVenue.styles;
                    cVenue.entryPoints = dVenue.entryPoints;
                    cVenue.externalId = dVenue.externalId;

                    // Remove cache
                    cVenue.mBoundingBox = null;
                    cVenue.mpLocation = null;

                    cVenue.setMergeState(2);
                    merger.add(cVenue);
                    continue;
                }

                dVenue.setMergeState(1);
                merger.add(dVenue);
            }

            // Removing the kept instances leaves only venues absent from the download, A in the
            // example, and they get state 3 before the list is replaced by merger.
            current.venues.removeAll(merger);

            if (!current.venues.isEmpty()) {
                for (Venue v : current.venues) {
                    v.setMergeState(3);
                }
            }

            current.venues.clear();
            current.venues.addAll(merger);

            // The index is rebuilt only after the list holds its final contents.
            current.rebuildIndex();

            current.setMerging(false);

            merged = true;
        }

        if (!merged) {
            venueCollections.put(key, collection);
        }
    }

    VenueLoader() {
        cacheable = true;
        cacheKey = "_venues_";

        jobId = 1007;
        retryJobId = 1008;

        loadRequest = LoadRequest.createVenues(null, null);
    }

    @Override
    protected final void loadData(OnMPDataReadyListener listener) {
        fetch(loadRequest, listener);
    }

    @Override
    protected final Object parseString(String json) throws IOException, JsonIOException, JsonSyntaxException {
        Gson gson = new Gson();
        ArrayList<Venue> venues = gson.fromJson(json, new TypeToken<ArrayList<Venue>>() {
        }.getType());

        VenueCollection collection = null;

        if (venues != null) {
            collection = new VenueCollection(venues);
        }

        return collection;
    }

    @Override
    protected final Object parseStream(InputStream stream) throws IOException, JsonIOException, JsonSyntaxException {
        Gson gson = new Gson();
        ArrayList<Venue> venues = gson.fromJson(new InputStreamReader(stream), new TypeToken<ArrayList<Venue>>() {
        }.getType());

        VenueCollection collection = null;

        if (venues != null) {
            collection = new VenueCollection(venues);
        }

        return collection;
    }
}
