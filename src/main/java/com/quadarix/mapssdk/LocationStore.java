/*
 * A single shared store that reports each location marked pending once, when that location shows
 * up in an update.
 */
package com.quadarix.mapssdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class LocationStore {

    HashMap<String, MPLocation> pendingLocations;
    OnWillUpdateLocationsOnMap willUpdateListener;

    private LocationStore() {
        pendingLocations = new HashMap<>();
    }

    private static LocationStore instance;

    static LocationStore getInstance() {

        if (instance == null) {
            instance = new LocationStore();
        }
        return instance;
    }

    /**
     * Does nothing without a listener or pending ids. Otherwise each updated location whose id is
     * pending is collected and removed from pendingLocations, so a duplicate in the list is
     * reported once. The batch reaches the listener later on the main thread through
     * RenderConfig.postMain.
     */
    final void notifyUpdatedLocations(List<MPLocation> locations) {

        if (willUpdateListener == null) {
            return;
        }
        if (pendingLocations.size() == 0) {
            return;
        }
        List<MPLocation> updatedLocations = new ArrayList<>(pendingLocations.size());
        for (MPLocation location : locations) {
            if (pendingLocations.containsKey(location.locationId)) {
                updatedLocations.add(location);
                pendingLocations.remove(location.locationId);
            }
        }
        if (updatedLocations.size() > 0) {
            RenderConfig.postMain(() -> dispatchUpdate(updatedLocations));
        }
    }

    private void dispatchUpdate(List<MPLocation> locations) {
        willUpdateListener.willUpdateLocationsOnMap(locations);
    }
}
