/*
 * Geometry made of several PolygonGeometry parts; area, position, bounds and containment are all
 * computed by combining the parts. Type 5 is set both in the initializer and by getIType.
 */
package com.quadarix.mapssdk;

import com.google.android.gms.maps.model.LatLng;
import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MICoordinateBounds;

import java.util.ArrayList;
import java.util.List;

/** Several polygons; the largest gives the position. */
public class MultiPolygonGeometry extends Geometry {
    {
        iType = 5;
    }

    List<PolygonGeometry> polygons = new ArrayList<>();

    @Override
    public int getIType() {
        return 5;
    }

    public float getArea() {
        float area = 0;
        // Sums the part areas, so overlapping parts are counted twice; an empty list gives 0.
        for (PolygonGeometry p : polygons) area += p.getArea();
        return area;
    }

    public Point getPosition() {
        PolygonGeometry largest = null;
        // The strict greater-than keeps the first of equally large parts. getArea of the current
        // largest part is recomputed on every comparison.
        for (PolygonGeometry p : polygons) if (largest == null || p.getArea() > largest.getArea()) largest = p;
        // Returns null when there are no parts.
        return largest != null ? largest.getPosition() : null;
    }

    MICoordinateBounds toMIBounds() {
        // Starts from inverted extremes so that the first part sets real values. With no parts,
        // the result keeps south-west (90, 180) and north-east (-90, -180).
        double minLat = 90, minLng = 180, maxLat = -90, maxLng = -180;
        for (PolygonGeometry p : polygons) {
            MICoordinateBounds b = p.toMIBounds();
            minLat = Math.min(minLat, b.getSouthWest().getLat());
            minLng = Math.min(minLng, b.getSouthWest().getLng());
            maxLat = Math.max(maxLat, b.getNorthEast().getLat());
            maxLng = Math.max(maxLng, b.getNorthEast().getLng());
        }
        return new MICoordinateBounds(new MICoordinate(minLat, minLng), new MICoordinate(maxLat, maxLng));
    }

    @Override
    public boolean isInside(LatLng position) {
        // Returns true as soon as any part contains the position.
        for (PolygonGeometry p : polygons) if (p.isInside(position)) return true;
        return false;
    }
}
