/*
 * Per-node search record: node, parent and edge, indices and heap slot (-1 when unset), distance
 * starting at Double.MAX_VALUE, and a visited flag.
 */
package com.quadarix.mapssdk;

final class PathNode {
    NodeData node;
    NodeData parentNode;
    EdgeData viaEdge;
    int parentIndex = -1;
    int index = -1;
    int heapIndex = -1;
    double distance = Double.MAX_VALUE;
    boolean visited = false;
}
