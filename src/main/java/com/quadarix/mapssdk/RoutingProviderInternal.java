/*
 * Declares the routing operations a provider offers: single and multi-destination queries,
 * distance matrices, and point containment checks. Every query method returns void, so results
 * arrive only through the listeners passed to the three setOn... methods. Travel mode, route
 * restrictions, user roles and the date and time are settings kept by the provider between
 * queries.
 */
package com.quadarix.mapssdk;

import java.util.List;

interface RoutingProviderInternal {
    void setOnRouteResultListener(OnRouteResultListener listener);
    void setOnContainsResultListener(OnDirectionContainsResultListener listener);
    void setOnDirectionMatrixResultListener(OnDirectionMatrixResultListener listener);
    void getMatrix(String venueId, List<Point> origins, List<Point> destinations, String graphId);
    void getMatrixExternal(List<Point> origins, List<Point> destinations);
    void contains(List<Point> points);
    void query(Point from, Point to, String graphId);
    void queryMultipleDestinations(Point from, List<Point> destinations);
    void setTravelMode(String travelMode);
    String getTravelMode();
    void addRouteRestriction(String restriction);
    void clearRouteRestrictions();
    void setUserRoles(List<UserRole> userRoles);
    void setDateTime(int timeInSeconds, boolean isArrivalTime);
}
