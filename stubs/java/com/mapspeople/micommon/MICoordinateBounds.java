// Stand-in for the MapsPeople micommon native library (com.mapspeople.micommon), which cannot be had:
// plain Java with only the members the quadarix SDK calls.
package com.mapspeople.micommon;

public class MICoordinateBounds {
    private final MICoordinate southWest, northEast;
    public MICoordinateBounds(MICoordinate southWest, MICoordinate northEast) { this.southWest = southWest; this.northEast = northEast; }
    public MICoordinate getSouthWest() { return southWest; }
    public MICoordinate getNorthEast() { return northEast; }
    boolean isEmpty() { return southWest.getLat() == northEast.getLat() && southWest.getLng() == northEast.getLng(); }
    boolean contains(MICoordinate c) {
        return c.getLat() >= southWest.getLat() && c.getLat() <= northEast.getLat()
                && c.getLng() >= southWest.getLng() && c.getLng() <= northEast.getLng();
    }
}
