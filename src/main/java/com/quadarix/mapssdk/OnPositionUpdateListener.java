package com.quadarix.mapssdk;

/**
 * Receives each new position that a position provider delivers.
 */
public interface OnPositionUpdateListener {
    void onPositionUpdate(PositionResult position);
}
