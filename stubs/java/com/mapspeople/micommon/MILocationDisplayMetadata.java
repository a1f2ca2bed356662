// Stand-in for the MapsPeople micommon native library (com.mapspeople.micommon), which cannot be had:
// plain Java with only the members the quadarix SDK calls.
package com.mapspeople.micommon;

public class MILocationDisplayMetadata {
    final int objectId, rank;
    final MIPoint dropPoint;
    final String clusterId;
    final MIRect rect;
    final float opacity;
    final MICoordinate coordinate;
    public MILocationDisplayMetadata(int objectId, MIPoint dropPoint, String clusterId, int rank, MIRect rect, float opacity, MICoordinate coordinate) {
        this.objectId = objectId; this.dropPoint = dropPoint; this.clusterId = clusterId; this.rank = rank; this.rect = rect;
        this.opacity = opacity; this.coordinate = coordinate;
    }
}
