/*
 * Gson-filled route network node with an id and a Point position.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

/** A node of a route network: id and position (lat, lng, floor) */
final class NodeData {
    @SerializedName("id") String id;
    @SerializedName("point") Point point;
}
