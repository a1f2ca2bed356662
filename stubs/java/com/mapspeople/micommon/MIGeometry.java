// Stand-in for the MapsPeople micommon native library (com.mapspeople.micommon), which cannot be had:
// plain Java with only the members the quadarix SDK calls.
package com.mapspeople.micommon;

public class MIGeometry {
    private final MICoordinate position;
    private final MICoordinateBounds bounds;
    public MIGeometry(MICoordinate position, MICoordinateBounds bounds) { this.position = position; this.bounds = bounds; }
    public MICoordinate getPosition() { return position; }
    public MICoordinateBounds getBounds() { return bounds; }
}
