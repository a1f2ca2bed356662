package com.quadarix.mapssdk;

import com.quadarix.mapssdk.errors.MIError;

/**
 * Receives a distance matrix result from the directions service, or an error.
 */
public interface OnDirectionMatrixResultListener {
    void onOnDirectionMatrixResult(DistanceMatrixResponse matrix, MIError error);
}
