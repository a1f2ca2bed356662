/*
 * Holds a distance matrix answer as Gson reads it. rows[i].elements[j] is the result from origin i
 * to destination j. Each element has its own status alongside the top-level one.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Distance matrix answer: one row per origin, one element per destination */
public class DistanceMatrixResponse {
    @SerializedName("status") String status;
    @SerializedName("error_message") String errorMessage;
    @SerializedName("rows") List<Row> rows;

    public static class Row {
        @SerializedName("elements") List<DistanceMatrixElement> elements;

        public List<DistanceMatrixElement> getElements() {
            return elements;
        }
    }

    public static class DistanceMatrixElement {
        /**
         * Status of this one origin and destination pair; distance and duration are read only as
         * far as the JSON provides them.
         */
        @SerializedName("status") String status;
        @SerializedName("distance") RouteLeg.RouteProperty distance;
        @SerializedName("duration") RouteLeg.RouteProperty duration;

        public String getStatus() {
            return status;
        }
    }
}
