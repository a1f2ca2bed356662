/*
 * Holds a floor as Gson reads it, and turns it into an MPLocation of type floor for a venue.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

/** A floor of a building */
public class Floor {
    @SerializedName("id") String id;
    @SerializedName("name") String name;
    @SerializedName("floorIndex") int floorIndex;
    @SerializedName("geometry") PolygonGeometry geometry;
    /**
     * transient, so Gson neither reads nor writes it; it must be set before toLocation for the
     * building id and the fallback position.
     */
    transient Building building;

    /** The floor as an MPLocation of type floor */
    final MPLocation toLocation(String venueName) {
        MPLocation.Builder b = new MPLocation.Builder(id).setName(name).setLocationType("floor").setFloor(floorIndex)
                .setFloorName(name).setVenue(venueName).setBuilding(building != null ? building.getAdministrativeId() : null);
        // The floor's own geometry wins. Without one, the building anchor becomes a point
        // position; with neither, the location has no position at all.
        if (geometry != null) {
            b.setGeometry(geometry);
        } else if (building != null && building.getAnchor() != null) {
            b.setPosition(building.getAnchor());
        }
        return b.build();
    }
}
