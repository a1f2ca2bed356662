package com.quadarix.mapssdk;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Called on a map click with the clicked point and a list of locations; returns a boolean.
 */
public interface OnMapClickListener {
    boolean onMapClick(LatLng point, List<MPLocation> locations);
}
