/*
 * Gson model of one route step with start and end points, an instruction text and either a ready
 * geometry or an encoded polyline. replaceGeometryWithPolyline must run after parsing for polyline
 * steps, because getGeometry only returns the geometry field.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** A step of a leg; Google steps carry an encoded polyline that becomes the geometry. */
public class RouteStep {
    @SerializedName("start_location") Point startLocation;
    @SerializedName("end_location") Point endLocation;
    @SerializedName("geometry") List<Point> geometry;
    @SerializedName("polyline") Polyline polyline;
    @SerializedName("html_instructions") String instructions;

    static final class Polyline {
        @SerializedName("points") String points;
    }

    public List<Point> getGeometry() {
        return geometry;
    }

    /** Decodes the Google encoded polyline into the geometry */
    final void replaceGeometryWithPolyline() {
        if (polyline == null || polyline.points == null) {
            return;
        }
        List<Point> points = new ArrayList<>();
        String s = polyline.points;
        // lat and lng are running totals: each decoded pair is a delta added to the previous
        // point, so the order of the points matters.
        int index = 0, lat = 0, lng = 0;
        while (index < s.length()) {
            int[] value = new int[2];
            for (int k = 0; k < 2; k++) {
                int result = 0, shift = 0, b;
                do {
                    // Each character minus 63 gives a chunk whose low five bits are data, placed
                    // five bits higher for each later chunk; bit 0x20 set means another chunk
                    // follows.
                    b = s.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20 && index < s.length());
                // The low bit carries the sign: a result of 4 gives 2, and a result of 3 gives ~1,
                // which is -2.
                value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += value[0];
            lng += value[1];
            // Totals are degrees times 100000, so a running total of 5705000 becomes 57.05.
            points.add(new Point(lat / 1e5, lng / 1e5));
        }
        geometry = points;
        // Clearing the polyline makes any later call return at once and keeps the decoded
        // geometry.
        polyline = null;
    }
}
