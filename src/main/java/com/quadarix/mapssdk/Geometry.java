/*
 * Serves as the common base of the location geometry types, adding the type code and the point
 * test that subclasses implement.
 */
package com.quadarix.mapssdk;

/** A location geometry; iType: 0 point, 4 polygon, 5 multipolygon (GeoJSON "type"). */
public abstract class Geometry {
    /**
     * transient, so Gson leaves it out; it keeps its value only when code outside Gson sets it.
     */
    transient int iType;

    public int getIType() {
        return iType;
    }

    /** Drops values computed from the coordinates */
    void reset() {
    }

    /** True when the position lies in this geometry */
    public abstract boolean isInside(com.google.android.gms.maps.model.LatLng position);
}
