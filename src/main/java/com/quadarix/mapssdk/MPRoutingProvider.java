/*
 * Static holder for the route graph, shared by the whole process; hasGraph only reports whether
 * setGraph last stored a non-null value.
 */
package com.quadarix.mapssdk;

/** Holds the route network loaded with the data set. */
final class MPRoutingProvider {
    private static GraphCollection graph;

    private MPRoutingProvider() {
    }

    static boolean hasGraph() {
        return graph != null;
    }

    static void setGraph(GraphCollection graphCollection) {
        graph = graphCollection;
    }

    static GraphCollection getGraph() {
        return graph;
    }
}
