// Stand-in for the MapsPeople micommon native library (com.mapspeople.micommon), which cannot be had:
// plain Java with only the members the quadarix SDK calls.
package com.mapspeople.micommon;

import java.util.ArrayList;
import java.util.List;

/** Screen-space clustering: markers of the same cluster id whose icon rectangles overlap are merged, highest rank first. */
public class MILocationClusteringEngine {
    public static MILocationClusteringEngine create() { return new MILocationClusteringEngine(); }

    public ArrayList<MILocationCluster> computeClusters(ArrayList<MILocationDisplayMetadata> items, MILocationClusteringEngineDelegate delegate) {
        List<MILocationDisplayMetadata> sorted = new ArrayList<>(items);
        sorted.sort((a, b) -> Integer.compare(b.rank, a.rank));
        boolean[] used = new boolean[sorted.size()];
        ArrayList<MILocationCluster> clusters = new ArrayList<>();
        for (int i = 0; i < sorted.size(); i++) {
            if (used[i] || delegate.clusteringIsCancelled()) continue;
            MILocationDisplayMetadata seed = sorted.get(i);
            ArrayList<Integer> members = new ArrayList<>();
            members.add(seed.objectId);
            double lat = seed.coordinate.getLat(), lng = seed.coordinate.getLng();
            for (int j = i + 1; j < sorted.size(); j++) {
                MILocationDisplayMetadata other = sorted.get(j);
                if (!used[j] && seed.clusterId.equals(other.clusterId) && seed.rect.intersects(other.rect)) {
                    used[j] = true;
                    members.add(other.objectId);
                    lat += other.coordinate.getLat();
                    lng += other.coordinate.getLng();
                }
            }
            if (members.size() < 2) continue;
            MISize size = delegate.sizeForClusterCount(members.size(), seed.clusterId);
            clusters.add(new MILocationCluster(members, new MICoordinate(lat / members.size(), lng / members.size()),
                    new MIRect(seed.dropPoint.getX(), seed.dropPoint.getY(), size.getWidth(), size.getHeight())));
        }
        return clusters;
    }
}
