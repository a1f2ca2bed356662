/*
 * Holds the route networks as Gson reads them, each with an id, its nodes and its edges.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The route networks of the venues: nodes (positions) and edges between them */
public class GraphCollection {
    @SerializedName("graphs") List<Graph> graphs;

    static final class Graph {
        @SerializedName("graphId") String graphId;
        @SerializedName("nodes") List<NodeData> nodes;
        @SerializedName("edges") List<EdgeData> edges;
    }

    public int size() {
        // A response without graphs counts as 0 rather than failing.
        return graphs != null ? graphs.size() : 0;
    }
}
