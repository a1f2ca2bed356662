/*
 * GeoJSON point geometry: coordinates are stored longitude first, the accessors expose latitude
 * and longitude, and z defaults to 0 when absent. equals and hashCode compare the whole coordinate
 * array, so a 2D point differs from the same point with an explicit z of 0.
 */
package com.quadarix.mapssdk;

import com.google.android.gms.maps.model.LatLng;
import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MICoordinateBounds;

import java.util.Arrays;

/** GeoJSON point: coordinates are longitude, latitude and optionally the floor (z). */
public class Point extends Geometry {
    double[] coordinates;

    public Point(double lat, double lng) {
        iType = 0;
        // Stored as [lng, lat] to follow GeoJSON order, which is the reverse of the constructor
        // arguments.
        coordinates = new double[]{lng, lat};
    }

    public Point(double lat, double lng, double z) {
        iType = 0;
        coordinates = new double[]{lng, lat, z};
    }

    public Point(LatLng latLng) {
        this(latLng.latitude, latLng.longitude);
    }

    public double getLat() {
        return coordinates[1];
    }

    public double getLng() {
        return coordinates[0];
    }

    public double getZ() {
        // A two-element array reads as floor 0.
        return coordinates.length > 2 ? coordinates[2] : 0;
    }

    public void setZ(double z) {
        // Replaces the array instead of growing it, so the result always has three elements.
        coordinates = new double[]{coordinates[0], coordinates[1], z};
    }

    public LatLng getLatLng() {
        return new LatLng(getLat(), getLng());
    }

    /** "lat,lng,z" as the routing urls take it */
    public String getCoordinatesAsString() {
        // z is rounded to an int; for example, z 1.6 gives "lat,lng,2".
        return Utils.CoordToString(getLat(), getLng()) + "," + (int) Math.round(getZ());
    }

    MICoordinate toMICoordinate() {
        return new MICoordinate(getLat(), getLng());
    }

    MICoordinateBounds toMIBounds() {
        // Degenerate bounds with both corners at this point.
        return new MICoordinateBounds(toMICoordinate(), toMICoordinate());
    }

    @Override
    public int getIType() {
        return 0;
    }

    @Override
    public boolean isInside(LatLng position) {
        // Uses exact double comparison, so only identical coordinates count as inside.
        return position.latitude == getLat() && position.longitude == getLng();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point && Arrays.equals(coordinates, ((Point) o).coordinates);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(coordinates);
    }
}
