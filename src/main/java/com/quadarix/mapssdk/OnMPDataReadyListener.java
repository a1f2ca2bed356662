package com.quadarix.mapssdk;

import com.quadarix.mapssdk.errors.MIError;

/**
 * Generic callback that delivers loaded data of type T, or an error.
 */
interface OnMPDataReadyListener<T> {
    void onMPDataReady(T data, MIError error);
}
