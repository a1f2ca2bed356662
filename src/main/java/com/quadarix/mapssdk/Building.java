/*
 * Gson model of a building. The transient flags and internalId are neither read nor written by
 * Gson. prepare gives each floor a back-reference after parsing, and toLocation turns the building
 * into a building-type MPLocation.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** A building; flags hold its merge state like Venue. */
public class Building {
    @SerializedName("id") String id;
    @SerializedName("administrativeId") String administrativeId;
    @SerializedName("name") String name;
    @SerializedName("aliases") String[] aliases;
    @SerializedName("anchor") Point anchor;
    @SerializedName("geometry") PolygonGeometry geometry;
    @SerializedName("floors") List<Floor> floors;

    /**
     * Bits 0–1 hold the merge state written by setMergeState; higher bits are left alone.
     */
    transient int flags;
    transient int internalId;

    public String getId() {
        return id;
    }

    public String getAdministrativeId() {
        return administrativeId;
    }

    public String getName() {
        return name;
    }

    public String[] getAliases() {
        return aliases;
    }

    public Point getAnchor() {
        // Falls back to the geometry's position when no anchor was sent, and returns null when
        // neither is present.
        return anchor != null ? anchor : geometry != null ? geometry.getPosition() : null;
    }

    public List<Floor> getFloors() {
        // Never null, but a missing list yields a fresh empty list each time, so anything added to
        // it is lost.
        return floors != null ? floors : new ArrayList<>(0);
    }

    /** Links the floors to this building */
    final void prepare() {
        for (Floor f : getFloors()) {
            f.building = this;
        }
    }

    final void setMergeState(int state) {
        // Only bits 0–1 change. For example, flags 0b1110 with state 1 gives 0b1101. The state is
        // masked, so values above 3 cannot reach other bits.
        flags = (flags & ~0x3) | (state & 0x3);
    }

    /** The building as an MPLocation of type building */
    final MPLocation toLocation(String venueName) {
        MPLocation.Builder b = new MPLocation.Builder(id).setName(name).setLocationType("building").setVenue(venueName).setBuilding(administrativeId);
        // Geometry takes precedence over the anchor; with neither, the location gets no position.
        if (geometry != null) {
            b.setGeometry(geometry);
        } else if (anchor != null) {
            b.setPosition(anchor);
        }
        return b.build();
    }
}
