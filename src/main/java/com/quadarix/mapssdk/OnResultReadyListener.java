package com.quadarix.mapssdk;

import com.quadarix.mapssdk.errors.MIError;

/**
 * Signals that an operation has finished, passing its error if there was one.
 */
public interface OnResultReadyListener {
    void onResultReady(MIError error);
}
