/*
 * Rectangle between two LatLng corners, with its area and a conversion to the common library's
 * bounds.
 */
package com.quadarix.mapssdk;

import com.google.android.gms.maps.model.LatLng;
import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MICoordinateBounds;

/** A map area between a south-west and a north-east corner */
public class MapExtend {
    final LatLng southWest;
    final LatLng northEast;

    public MapExtend(LatLng southWest, LatLng northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    /** Area in square degrees */
    public double area() {
        // The absolute value keeps the area positive even when the corners are swapped. For
        // example, corners (55.0, 12.0) and (55.1, 12.2) give 0.1 × 0.2 = 0.02.
        return Math.abs((northEast.latitude - southWest.latitude) * (northEast.longitude - southWest.longitude));
    }

    MICoordinateBounds toCoordinateBounds() {
        return new MICoordinateBounds(new MICoordinate(southWest.latitude, southWest.longitude), new MICoordinate(northEast.latitude, northEast.longitude));
    }
}
