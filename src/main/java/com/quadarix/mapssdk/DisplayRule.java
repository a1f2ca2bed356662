/*
 * Holds a display rule exactly as Gson reads it, with getters that fill in defaults for absent
 * values.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

/** Display rule as the backend sends it (for a type or a location) */
public class DisplayRule {
    /**
     * Boxed types stay null when the JSON lacks the key, so the getters can tell "absent" from a
     * real 0 or false.
     */
    @SerializedName("zoomFrom") Float zoomFrom;
    @SerializedName("zoomTo") Float zoomTo;
    @SerializedName("visible") Boolean visible;
    @SerializedName("label") String label;
    @SerializedName("labelVisible") Boolean labelVisible;
    @SerializedName("icon") String icon;
    @SerializedName("iconVisible") Boolean iconVisible;
    @SerializedName("imageSize") ImageSize imageSize;
    @SerializedName("imageScale") Float imageScale;
    /**
     * A plain int, so a missing rank reads as 0.
     */
    @SerializedName("displayRank") int displayRank;
    /** -10000: no clustering id given (the type position is used) */
    @SerializedName("clusteringId") int clusteringId = -10000;
    @SerializedName("polygon") Object polygonDisplayRule;

    public float getZoomFrom() {
        return zoomFrom != null ? zoomFrom : 0f;
    }

    public float getZoomTo() {
        // An absent upper zoom reads as 999, which leaves the rule open-ended at high zoom.
        return zoomTo != null ? zoomTo : 999f;
    }

    public boolean isVisible() {
        // Only an explicit false hides the item; an absent value counts as visible.
        return visible == null || visible;
    }

    public Object getPolygonDisplayRule() {
        return polygonDisplayRule;
    }
}
