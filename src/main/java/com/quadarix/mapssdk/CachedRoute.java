/*
 * Immutable record of a route result together with its inputs: both endpoints, travel mode, graph
 * ID and creation time. A new request can be compared against these and their age checked before
 * the result is reused.
 */
package com.quadarix.mapssdk;

/** The last route result, reused while the same route is asked for */
final class CachedRoute {
    final RouteResult result;
    final Point from;
    final Point to;
    final long timestamp;
    final String travelMode;
    final String graphId;

    CachedRoute(RouteResult result, Point from, Point to, long timestamp, String travelMode, String graphId) {
        this.result = result;
        this.from = from;
        this.to = to;
        this.timestamp = timestamp;
        this.travelMode = travelMode;
        this.graphId = graphId;
    }
}
