/*
 * Receives status changes of a location source identified by its id.
 */
package com.quadarix.mapssdk;

public interface MPLocationSourceOnStatusChangedListener {
    void onStatusChanged(MPLocationSourceStatus status, int sourceId);
}
