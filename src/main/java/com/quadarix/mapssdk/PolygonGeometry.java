/*
 * GeoJSON polygon geometry that works only on its first ring: area, position, bounds, containment
 * and distance all read coordinates[0] in [lng, lat] order. The mean position is cached in a
 * transient field. reset() clears the cache so the next getPosition recomputes it after the
 * coordinates change.
 */
package com.quadarix.mapssdk;

import com.google.android.gms.maps.model.LatLng;
import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MICoordinateBounds;

/** GeoJSON polygon: rings of [lng, lat] positions, the first ring is the outline. */
public class PolygonGeometry extends Geometry {
    {
        iType = 4;
    }

    double[][][] coordinates;
    private transient Point position;

    @Override
    public int getIType() {
        return 4;
    }

    @Override
    void reset() {
        position = null;
    }

    private double[][] ring() {
        // Missing or empty coordinates give an empty ring, so the methods below return 0, null or
        // false instead of throwing.
        return coordinates != null && coordinates.length > 0 ? coordinates[0] : new double[0][];
    }

    /** Area in square degrees (shoelace formula) */
    public float getArea() {
        double[][] r = ring();
        double sum = 0;
        for (int i = 0, n = r.length; i < n; i++) {
            // The modulo wraps the last position back to the first, so an open ring is closed; in
            // a closed ring the repeated point adds a zero term. For example, the unit square
            // (0,0),(1,0),(1,1),(0,1) sums to 2, giving area 1.
            double[] a = r[i], b = r[(i + 1) % n];
            sum += a[0] * b[1] - b[0] * a[1];
        }
        return (float) Math.abs(sum / 2);
    }

    /** The mean of the outline positions, or null without an outline */
    public Point getPosition() {
        double[][] r = ring();
        if (position == null && r.length > 0) {
            // The mean is computed once and then cached. A last position equal to the first is
            // left out so it isn't counted twice; for example, a closed square of 5 positions
            // averages only the first 4.
            int n = r.length > 1 && r[0][0] == r[r.length - 1][0] && r[0][1] == r[r.length - 1][1] ? r.length - 1 : r.length;
            double lat = 0, lng = 0;
            for (int i = 0; i < n; i++) {
                lng += r[i][0];
                lat += r[i][1];
            }
            position = new Point(lat / n, lng / n);
        }
        return position;
    }

    MICoordinateBounds toMIBounds() {
        // Starts from inverted extremes. An empty ring leaves south-west (90, 180) and north-east
        // (-90, -180).
        double minLat = 90, minLng = 180, maxLat = -90, maxLng = -180;
        for (double[] p : ring()) {
            minLng = Math.min(minLng, p[0]);
            maxLng = Math.max(maxLng, p[0]);
            minLat = Math.min(minLat, p[1]);
            maxLat = Math.max(maxLat, p[1]);
        }
        return new MICoordinateBounds(new MICoordinate(minLat, minLng), new MICoordinate(maxLat, maxLng));
    }

    /** Ray casting over the outline */
    @Override
    public boolean isInside(LatLng p) {
        double[][] r = ring();
        boolean inside = false;
        for (int i = 0, j = r.length - 1; i < r.length; j = i++) {
            // Counts how often an eastward ray from the point crosses the edges; an odd count
            // means inside. Edges whose ends lie on the same side of the point's latitude are
            // skipped, which also keeps horizontal edges from dividing by zero.
            if ((r[i][1] > p.latitude) != (r[j][1] > p.latitude)
                    && p.longitude < (r[j][0] - r[i][0]) * (p.latitude - r[i][1]) / (r[j][1] - r[i][1]) + r[i][0]) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Distance in degrees from the position to the outline (0 inside) */
    public float distanceFrom(LatLng p) {
        if (isInside(p)) {
            return 0;
        }
        double[][] r = ring();
        double best = Double.MAX_VALUE;
        // Segments join consecutive ring positions, so the closing edge from last to first is
        // covered only when the ring repeats its first position.
        for (int i = 0; i + 1 < r.length; i++) {
            double ax = r[i][0], ay = r[i][1], bx = r[i + 1][0], by = r[i + 1][1];
            double dx = bx - ax, dy = by - ay;
            // t projects the point onto the segment and is clamped to 0..1 so the nearest point
            // stays on the segment; a zero-length segment uses its start. Longitude and latitude
            // degrees are weighted equally.
            double t = dx == 0 && dy == 0 ? 0 : Math.max(0, Math.min(1, ((p.longitude - ax) * dx + (p.latitude - ay) * dy) / (dx * dx + dy * dy)));
            best = Math.min(best, Math.hypot(p.longitude - (ax + t * dx), p.latitude - (ay + t * dy)));
        }
        // With fewer than two positions no segment is measured, and Double.MAX_VALUE cast to float
        // gives infinity.
        return (float) best;
    }
}
