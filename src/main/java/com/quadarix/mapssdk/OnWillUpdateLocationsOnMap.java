package com.quadarix.mapssdk;

import java.util.List;

/**
 * Called with the list of locations that are about to be updated on the map.
 */
public interface OnWillUpdateLocationsOnMap {
    void willUpdateLocationsOnMap(List<MPLocation> locations);
}
