package com.quadarix.mapssdk;

import com.quadarix.mapssdk.errors.MIError;

/**
 * Receives the graph ids from a direction contains query, or an error.
 */
public interface OnDirectionContainsResultListener {
    void onContainsResult(String[] graphIds, MIError error);
}
