/*
 * Callbacks for location updates, deletions and status changes, each tagged with the integer
 * source id.
 */
package com.quadarix.mapssdk;

import java.util.List;

public interface LocationsUpdatedListener {
    void onLocationsUpdated(List<MPLocation> locations, int sourceId);
    void onLocationsDeleted(List<MPLocation> locations, int sourceId);
    void onStatusChanged(MPLocationSourceStatus status, int sourceId);
}
