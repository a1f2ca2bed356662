package com.quadarix.mapssdk;

/**
 * Called when the SDK reports that it is ready.
 */
public interface OnQuadaRixReadyListener {
    void onQuadaRixReady();
}
