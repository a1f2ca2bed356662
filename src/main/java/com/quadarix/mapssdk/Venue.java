/*
 * Gson model of a venue with its geometry, floors, styles and entry points, plus transient runtime
 * fields. The low two bits of flags hold the merge state that VenueCollection sets. toLocation
 * builds an MPLocation once from the parsed fields and keeps it, so later edits to those fields
 * are not reflected.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A venue. The low two bits of flags are its merge state after a load: 1 added, 2 updated,
 * 3 removed, 0 unchanged (its location is built).
 */
public class Venue {
    @SerializedName("id") String id;
    @SerializedName("name") String name;
    @SerializedName("externalId") String externalId;
    @SerializedName("graphId") String graphId;
    @SerializedName("defaultFloor") int defaultFloor;
    @SerializedName("tilesUrl") String tilesUrl;
    @SerializedName("anchor") Point anchor;
    @SerializedName("geometry") PolygonGeometry geometry;
    @SerializedName("venueInfo") VenueInfo venueInfo;
    @SerializedName("floorNames") List<String> floorNames;
    @SerializedName("styles") List<MapStyle> styles;
    @SerializedName("entryPoints") List<Point> entryPoints;

    transient int flags;
    transient int internalId;
    transient MapExtend mBoundingBox;
    transient MPLocation mpLocation;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGraphId() {
        return graphId;
    }

    public String getTilesUrl() {
        return tilesUrl;
    }

    VenueInfo getVenueInfo() {
        // Without parsed info, each call returns a new empty VenueInfo, so changes made to it are
        // not kept.
        return venueInfo != null ? venueInfo : new VenueInfo();
    }

    public List<MapStyle> getMapStyles() {
        return styles;
    }

    public MapStyle getDefaultMapStyle() {
        return styles != null && !styles.isEmpty() ? styles.get(0) : null;
    }

    final void setMergeState(int state) {
        // Only the low two bits change; higher bits are kept, for example flags 0b110 with state 1
        // becomes 0b101, and state 5 is masked to 1.
        flags = (flags & ~0x3) | (state & 0x3);
    }

    /** True when the point lies inside the venue outline */
    final boolean isInside(Point point) {
        // Tests the point's LatLng against the polygon; a missing point or outline counts as
        // outside.
        return point != null && geometry != null && geometry.isInside(point.getLatLng());
    }

    /** The venue as an MPLocation of type venue (built once) */
    final MPLocation toLocation() {
        if (mpLocation == null) {
            // The venue id becomes the location id, and the venue name serves as both the location
            // name and its venue.
            MPLocation.Builder b = new MPLocation.Builder(id).setName(name).setLocationType("venue").setVenue(name);
            // An outline wins over the anchor; with neither, the location has no position.
            if (geometry != null) {
                b.setGeometry(geometry);
            } else if (anchor != null) {
                b.setPosition(anchor);
            }
            // Cached on first use, so toLocation always returns the same instance.
            mpLocation = b.build();
        }
        return mpLocation;
    }
}
