package com.quadarix.mapssdk;

import com.quadarix.mapssdk.errors.MIError;

/**
 * Signals the end of a data sync, passing its error if there was one.
 */
public interface OnSyncDataReadyListener {
    void onSyncReady(MIError error);
}
