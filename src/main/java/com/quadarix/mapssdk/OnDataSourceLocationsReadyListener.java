package com.quadarix.mapssdk;

import com.quadarix.mapssdk.errors.MIError;

import java.util.List;

/**
 * Receives a data source's added and updated locations and its deleted ids, or an error.
 */
interface OnDataSourceLocationsReadyListener {
    void onLocationsReady(List<MPLocation> added, List<MPLocation> updated, List<String> deletedIds, MIError error);
}
