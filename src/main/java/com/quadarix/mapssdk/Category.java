/*
 * Gson model: key and value come from the JSON, while internalId is transient and never read or
 * written by Gson.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

/** A location category: key and (translated) name */
public class Category {
    @SerializedName("key") String key;
    @SerializedName("value") String value;
    transient int internalId;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
