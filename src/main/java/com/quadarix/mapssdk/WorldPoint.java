package com.quadarix.mapssdk;

/**
 * Immutable pair of x and y coordinates.
 */
final class WorldPoint {
    final double x;
    final double y;

    WorldPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
