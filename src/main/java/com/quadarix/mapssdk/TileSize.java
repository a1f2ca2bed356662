/*
 * Fixed tile sizes in pixels; the private constructor allows only X1 and X2, so sizes can be
 * compared by identity.
 */
package com.quadarix.mapssdk;

/** Tile edge in pixels: X1 256, X2 512 */
final class TileSize {
    static final TileSize X1 = new TileSize(256);
    static final TileSize X2 = new TileSize(512);

    final int dimension;

    private TileSize(int dimension) {
        this.dimension = dimension;
    }
}
