/*
 * Gson model of one route leg: its steps plus a distance and a duration, each holding a numeric
 * value and a display text. The transient isQuadaRix flag is not parsed and stays false unless set
 * after parsing.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RouteLeg {
    @SerializedName("steps") List<RouteStep> steps;
    @SerializedName("distance") RouteProperty distance;
    @SerializedName("duration") RouteProperty duration;
    /** True for legs from the QuadaRix route network, false for Google legs */
    transient boolean isQuadaRix;

    public List<RouteStep> getSteps() {
        // A missing steps array gives a fresh empty list on each call, so changes to it are lost.
        return steps != null ? steps : new ArrayList<>(0);
    }

    public RouteProperty getDistance() {
        return distance;
    }

    public RouteProperty getDuration() {
        return duration;
    }

    public boolean isQuadaRix() {
        return isQuadaRix;
    }

    /** A distance in meters or a duration in seconds */
    public static class RouteProperty {
        @SerializedName("value") public double value;
        @SerializedName("text") public String text;
    }
}
