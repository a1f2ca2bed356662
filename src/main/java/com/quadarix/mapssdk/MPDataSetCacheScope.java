/*
 * Cache scopes, and which resource groups each scope includes when syncing.
 */
package com.quadarix.mapssdk;

/** How much of a data set is cached: BASIC the data (JSON), DETAILED also images, FULL also map tiles. */
public enum MPDataSetCacheScope {
    BASIC, DETAILED, FULL;

    final boolean hasTiles() {
        return this == FULL;
    }

    /**
     * JSON is in every scope and tiles only in FULL; any other type is in DETAILED and FULL.
     */
    final boolean typeIsIncluded(UrlResourceGroupType type) {
        switch (type) {
            case TYPE_JSON:
                return true;
            case TYPE_TILES:
                return hasTiles();
            default:
                return this != BASIC;
        }
    }
}
