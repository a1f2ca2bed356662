/*
 * Holds one edge of a route network as Gson reads it: two node ids and the distance between them.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

/** An edge between two nodes of a route network */
final class EdgeData {
    @SerializedName("from") String from;
    @SerializedName("to") String to;
    @SerializedName("distance") double distance;
}
