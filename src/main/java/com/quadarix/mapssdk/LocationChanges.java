/*
 * Groups the result of one locations load into added, updated and deleted locations.
 */
package com.quadarix.mapssdk;

import java.util.List;

/** Result of a locations load: added and updated locations, and ids of deleted ones */
class LocationChanges {
    List<MPLocation> added;
    List<MPLocation> updated;
    List<String> deletedIds;

    /**
     * After a failed load all three lists are null; after a successful load they are lists that
     * may be empty.
     */
    LocationChanges(List<MPLocation> added, List<MPLocation> updated, List<String> deletedIds) {
        this.added = added;
        this.updated = updated;
        this.deletedIds = deletedIds;
    }
}
