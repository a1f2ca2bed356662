/*
 * Holds one raw location from the backend as Gson reads it: id, geometry and properties.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

/** A location as the backend sends it: id, geometry and properties */
class Location {
    @SerializedName("id") String id;
    @SerializedName("geometry") Geometry geometry;
    @SerializedName("properties") PropertyData properties;

    @Override
    public String toString() {
        // properties may be null, and then the name prints as null instead of throwing.
        return "Location{id=" + id + ", name=" + (properties != null ? properties.name : null) + "}";
    }
}
