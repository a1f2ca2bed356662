/*
 * Projects LatLng onto a unit Web Mercator square.
 */
package com.quadarix.mapssdk;

import com.google.android.gms.maps.model.LatLng;

/** Web Mercator: LatLng to world coordinates in 0..1 (scale 1) */
final class MercatorProjection {
    final double scale = 1.0;

    WorldPoint toWorldPoint(LatLng latLng) {
        double x = latLng.longitude / 360 + 0.5;
        double siny = Math.sin(Math.toRadians(latLng.latitude));
        // y grows southward: latitude 0 gives 0.5, and positive latitudes give smaller values. At
        // the poles the logarithm diverges.
        double y = 0.5 * Math.log((1 + siny) / (1 - siny)) / -(2 * Math.PI) + 0.5;
        return new WorldPoint(x / scale, y / scale);
    }
}
