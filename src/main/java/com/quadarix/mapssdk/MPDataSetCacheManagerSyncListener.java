/*
 * Receives the overall sync status of the data set cache manager as an integer.
 */
package com.quadarix.mapssdk;

public interface MPDataSetCacheManagerSyncListener {
    void onSyncStatusChanged(int syncStatus);
}
