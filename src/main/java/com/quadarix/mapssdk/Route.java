/*
 * Gson model of one directions route: its legs and summary come from the JSON, while restrictions
 * is transient, so Gson skips it and it is set after parsing.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Route {
    @SerializedName("legs") List<RouteLeg> legs;
    @SerializedName("summary") String summary;
    /** The restrictions (avoid) active when the route was asked for */
    transient String[] restrictions;

    public List<RouteLeg> getLegs() {
        // A missing legs array gives a fresh empty list on each call, so items added to that list
        // are not kept.
        return legs != null ? legs : new ArrayList<>(0);
    }

    public String[] getRestrictions() {
        return restrictions;
    }
}
