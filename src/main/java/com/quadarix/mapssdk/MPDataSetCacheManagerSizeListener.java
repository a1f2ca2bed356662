/*
 * Follows a sync size query: a start call, then the size of each cache and item, then done.
 */
package com.quadarix.mapssdk;

public interface MPDataSetCacheManagerSizeListener {
    void onGettingSyncSizesWillStart();
    void onDataSetCacheSizeReady(MPDataSetCache dataSetCache);
    void onDataSetCacheItemSizeReady(MPDataSetCacheItem item);
    void onGettingSyncSizesDone();
}
