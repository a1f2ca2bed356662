/*
 * Holds a custom field of a location as a text and value pair, filled by Gson.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

/** A custom field of a location: text and value */
public class DataField {
    @SerializedName("text")
    String text;
    @SerializedName("value")
    String value;

    public DataField(String text, String value) {
        this.text = text;
        this.value = value;
    }

    public String getText() {
        return text;
    }

    /**
     * Callers never get null from this getter; a missing value reads as an empty string, while
     * getText can still return null.
     */
    public String getValue() {
        return value != null ? value : "";
    }
}
