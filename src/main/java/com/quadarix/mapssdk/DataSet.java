/*
 * Holds a data set's id and name as Gson reads them from JSON.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

/** Description of a data set (solution): id, name and the languages it has */
public class DataSet {
    /**
     * Both fields stay null when the JSON lacks them.
     */
    @SerializedName("id") String id;
    @SerializedName("name") String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
