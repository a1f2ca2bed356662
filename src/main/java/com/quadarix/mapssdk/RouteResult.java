/*
 * Gson model of a directions answer, read through RouteResult, Route, RouteLeg and RouteStep.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Directions answer: status ("OK" or an error), error_message and the routes */
public class RouteResult {
    @SerializedName("status") String status;
    @SerializedName("error_message") String error_message;
    @SerializedName("routes") List<Route> routes;

    public String getStatus() {
        return status;
    }

    public List<Route> getRoutes() {
        // May return null when the answer had no routes array; unlike Route.getLegs, there is no
        // empty-list fallback.
        return routes;
    }
}
