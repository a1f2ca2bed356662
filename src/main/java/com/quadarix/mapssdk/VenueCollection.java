/*
 * Holds the loaded venues in their original order plus an id index. A new collection marks every
 * venue as added; onLocationsBuilt resets them to unchanged. rebuildIndex must be called again
 * after the list changes, or lookups by id go stale.
 */
package com.quadarix.mapssdk;

import java.util.HashMap;
import java.util.List;

public class VenueCollection {
    final List<Venue> venues;
    final HashMap<String, Venue> venuesIds = new HashMap<>();
    private boolean merging;

    /** A new collection: every venue counts as added. */
    VenueCollection(List<Venue> venues) {
        this.venues = venues;
        for (Venue v : venues) {
            // Merge state 1 marks the venue as added; the list must not be null.
            v.setMergeState(1);
        }
        rebuildIndex();
    }

    final void rebuildIndex() {
        venuesIds.clear();
        for (Venue v : venues) {
            // With duplicate ids, the last venue in the list wins the index entry.
            venuesIds.put(v.getId(), v);
        }
    }

    final void setMerging(boolean merging) {
        this.merging = merging;
    }

    public List<Venue> getVenues() {
        return venues;
    }

    public Venue getDefaultVenue() {
        return venues.isEmpty() ? null : venues.get(0);
    }

    public Venue getVenueByName(String name) {
        for (Venue v : venues) {
            // Case-insensitive and first match wins; venues without a name are skipped, and a null
            // name never matches.
            if (v.getName() != null && v.getName().equalsIgnoreCase(name)) {
                return v;
            }
        }
        return null;
    }

    /** The locations are built: the venues are unchanged from now on. */
    final void onLocationsBuilt() {
        for (Venue v : venues) {
            v.setMergeState(0);
        }
    }
}
