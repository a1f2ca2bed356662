/*
 * Location subclass for a cluster that keeps the common-library cluster object and the member
 * locations it stands for.
 */
package com.quadarix.mapssdk;

import com.mapspeople.micommon.MILocationCluster;

import java.util.List;

/** A location standing for several close locations on the map */
public class MPLocationCluster extends MPLocation {
    final MILocationCluster miCluster;
    final List<MPLocation> clusteredLocations;

    MPLocationCluster(MPLocation.Builder builder, int sourceIndex, MILocationCluster miCluster, List<MPLocation> clusteredLocations) {
        // sourceIndex is assigned here, after the super call, instead of coming from the builder.
        super(builder, false);
        this.sourceIndex = sourceIndex;
        this.miCluster = miCluster;
        // The list is stored as given and getClusteredLocations returns it unchanged.
        this.clusteredLocations = clusteredLocations;
    }

    public List<MPLocation> getClusteredLocations() {
        return clusteredLocations;
    }
}
