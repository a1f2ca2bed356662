package com.quadarix.livesdk;

import com.quadarix.mapssdk.MPLocation;
import com.quadarix.mapssdk.MPQuadaRixLocationSource;
import com.quadarix.mapssdk.QuadaRix;
import com.quadarix.mapssdk.dbglog;

import java.util.ArrayList;
import java.util.List;

/**
 * Location Source that supports Live updates such as e.g. realtime information for POIs or other spatial data.
 */
public class MPQuadaRixLiveLocationSource extends MPQuadaRixLocationSource {

    final private static String logTag = MPQuadaRixLiveLocationSource.class.getSimpleName();

    /**
     * Applies live updates to the matching MPLocations and notifies their update.
     *
     * @param updates       List of LiveUpdates. An update is set on every Location whose id
     *                      matches the update's id.
     */
    final void pushUpdates(final List<LiveUpdate> updates) {
        // Updates arriving before QuadaRix is ready are dropped, not queued.
        if (!QuadaRix.isReady()) {
            if (dbglog.isDeveloperMode()) {
                dbglog.LogW(logTag, "Message received before QuadaRix is ready - skipping it");
            }
            return;
        }

        List<MPLocation> locations = super.getLocations();
        List<MPLocation> updatedLocations = new ArrayList<>(updates.size());

        for (MPLocation location : locations) {
            String locationId = location.getId();
            for (LiveUpdate liveLocation : updates) {
                // Ids are compared case-insensitively. When several updates share a location's id,
                // each one is set in list order, so the last one wins, and the location is added
                // once per match.
                if (liveLocation.getId().equalsIgnoreCase(locationId)) {
                    location.setLiveUpdate(liveLocation);
                    updatedLocations.add(location);
                }
            }
        }
        // Only the locations that matched an update are passed on for notification.
        super.updateLocations(updatedLocations);
    }

}
