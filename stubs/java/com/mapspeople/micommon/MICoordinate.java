// Stand-in for the MapsPeople micommon native library (com.mapspeople.micommon), which cannot be had:
// plain Java with only the members the quadarix SDK calls.
package com.mapspeople.micommon;

public class MICoordinate {
    private final double lat, lng;
    public MICoordinate(double lat, double lng) { this.lat = lat; this.lng = lng; }
    public double getLat() { return lat; }
    public double getLng() { return lng; }
}
