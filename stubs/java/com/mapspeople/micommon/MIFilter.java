// Stand-in for the MapsPeople micommon native library (com.mapspeople.micommon), which cannot be had:
// plain Java with only the members the quadarix SDK calls.
package com.mapspeople.micommon;

import java.util.List;

public class MIFilter {
    final List<Integer> categories, parents;
    final MICoordinateBounds bounds;
    final MIGeometry geometry;
    final int take, skip, depth;
    final MIFloatRange floorRange;
    final boolean ignoreSearchable, ignoreActive;
    public MIFilter(List<Integer> categories, MICoordinateBounds bounds, MIGeometry geometry, List<Integer> parents, int take, int skip,
                    MIFloatRange floorRange, MIFloatRange floorRange2, int depth, boolean ignoreSearchable, boolean ignoreActive) {
        this.categories = categories; this.bounds = bounds; this.geometry = geometry; this.parents = parents; this.take = take;
        this.skip = skip; this.floorRange = floorRange; this.depth = depth; this.ignoreSearchable = ignoreSearchable; this.ignoreActive = ignoreActive;
    }
}
