package com.quadarix.mapssdk;

import com.google.android.gms.maps.model.LatLng;

/**
 * Helper class used for calculating the closest point on a line segment
 */
final class ClosestPointUtils
{

    // Calculates the closest point of the "p" latlng point to the line starting at "a" latlng point and ending at "b" latlng point
    static LatLng closestPointOnSegment(LatLng p, LatLng a, LatLng b) {

        // Coordinates are projected to flat world space first, so the projection is linear in x
        // and y rather than in degrees.
        MercatorProjection mercatorProjection = new MercatorProjection();

        WorldPoint wp = mercatorProjection.toWorldPoint(p);
        WorldPoint wa = mercatorProjection.toWorldPoint(a);
        WorldPoint wb = mercatorProjection.toWorldPoint(b);

        WorldPoint wa2b = new WorldPoint(wb.x - wa.x, wb.y - wa.y);

        // A zero-length segment would divide by zero below, so its single endpoint is returned as
        // the answer.
        if (wa2b.x == 0.0 && wa2b.y == 0.0) {
            return a;
        }

        // t is the projection of a-to-p onto a-to-b, as a fraction of the segment length; t = 0.5
        // lies at the midpoint.
        double t = ((wp.x * wa2b.x) - (wa.x * wa2b.x) + (wp.y * wa2b.y) - (wa.y * wa2b.y)) /
                (wa2b.x * wa2b.x + wa2b.y * wa2b.y);

        // Clamping keeps the result on the segment, so points beyond either end snap to the nearer
        // endpoint.
        if (t < 0.0) {
            t = 0.0;
        } else if (t > 1.0) {
            t = 1.0;
        }

        WorldPoint wm = new WorldPoint(wa.x + wa2b.x * t, wa.y + wa2b.y * t);

        // Convert world point to latlng
        final double x = wm.x * mercatorProjection.scale;
        // Inverse Mercator: x = 0 maps to -180 degrees longitude and x = 1 maps to 180 degrees.
        final double lng = 360.0 * (x - 0.5);
        final double y = 0.5 - (wm.y * mercatorProjection.scale);
        // Inverse of the Mercator y formula; y = 0 (the world centre) gives latitude 0.
        final double lat = 90.0 - Math.toDegrees(Math.atan(Math.exp(-y * 2 * Math.PI)) * 2.0);

        return new LatLng(lat, lng);
    }

}
