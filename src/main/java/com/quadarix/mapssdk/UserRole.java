/*
 * Gson model of a user role: the JSON id is read as the key and the JSON name as the value.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

/** A user role of the solution; locations and routes can be limited to roles. */
public class UserRole {
    @SerializedName("id") String key;
    @SerializedName("name") String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
