// Stand-in for the MapsPeople micommon native library (com.mapspeople.micommon), which cannot be had:
// plain Java with only the members the quadarix SDK calls.
package com.mapspeople.micommon;

import java.util.ArrayList;

public class MILocationCluster {
    private final ArrayList<Integer> clusteredObjects;
    private final MICoordinate coordinate;
    private final MIRect clusterRect;
    public MILocationCluster(ArrayList<Integer> clusteredObjects, MICoordinate coordinate, MIRect clusterRect) {
        this.clusteredObjects = clusteredObjects; this.coordinate = coordinate; this.clusterRect = clusterRect;
    }
    public ArrayList<Integer> getClusteredObjects() { return clusteredObjects; }
    public MICoordinate getCoordinate() { return coordinate; }
    public MIRect getClusterRect() { return clusterRect; }
}
