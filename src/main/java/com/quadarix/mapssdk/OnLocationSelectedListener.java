package com.quadarix.mapssdk;

/**
 * Called when a location is selected; the boolean result goes back to the caller.
 */
public interface OnLocationSelectedListener {
    boolean onLocationSelected(MPLocation location);
}
