/*
 * Receives sync status changes of a single data set cache.
 */
package com.quadarix.mapssdk;

/** Sync status: 1 started, 2 finished. */
public interface MPDataSetCacheSyncListener {
    void onDataSetSyncStatusChanged(MPDataSetCache dataSetCache, int syncStatus);
}
