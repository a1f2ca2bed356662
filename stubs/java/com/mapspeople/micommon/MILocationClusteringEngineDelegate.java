// Stand-in for the MapsPeople micommon native library (com.mapspeople.micommon), which cannot be had:
// plain Java with only the members the quadarix SDK calls.
package com.mapspeople.micommon;

public abstract class MILocationClusteringEngineDelegate {
    public abstract MISize sizeForClusterCount(int clusterCount, String clusterId);
    public abstract boolean clusteringIsCancelled();
}
