package com.quadarix.mapssdk;

import com.quadarix.mapssdk.errors.MIError;

/**
 * Receives a computed route, or an error.
 */
public interface OnRouteResultListener {
    void onRouteResult(Route route, MIError error);
}
