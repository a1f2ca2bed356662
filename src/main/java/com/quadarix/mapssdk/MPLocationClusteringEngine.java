package com.quadarix.mapssdk;

import java.util.List;

/**
 * Groups locations into clusters, can leave one location out, and can be told to cancel.
 */
interface MPLocationClusteringEngine {
    List<MPLocationCluster> computeClusters(List<MPLocation> locations, MPLocation skipLocation, MPLocationClusterImageAdapter imageAdapter);
    void setCancelClustering(boolean cancel);
}
