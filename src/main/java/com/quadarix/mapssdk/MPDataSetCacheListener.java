/*
 * Receives a data set cache whenever its cache status changes.
 */
package com.quadarix.mapssdk;

/** Status: 0 added, 1 removed. */
public interface MPDataSetCacheListener {
    void onDataSetStatusChanged(MPDataSetCache dataSetCache, int status);
}
