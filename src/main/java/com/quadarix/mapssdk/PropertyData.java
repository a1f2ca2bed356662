/*
 * Gson model of location properties as they are received: each field is filled by its annotated
 * JSON key, and any field missing from the JSON stays null.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/** Properties of a location as the backend sends them */
class PropertyData {
    @SerializedName("name") String name;
    @SerializedName("aliases") String[] aliases;
    @SerializedName("categories") HashMap<String, String> categories;
    @SerializedName("floor") String floor;
    @SerializedName("floorName") String floorName;
    @SerializedName("building") String building;
    @SerializedName("venue") String venue;
    @SerializedName("type") String type;
    @SerializedName("description") String description;
    @SerializedName("externalId") String externalId;
    /**
     * Boxed, so an absent value stays null instead of becoming 0.
     */
    @SerializedName("activeFrom") Long activeFrom;
    @SerializedName("activeTo") Long activeTo;
    @SerializedName("contact") HashMap<String, DataField> contact;
    @SerializedName("fields") HashMap<String, DataField> fields;
    /**
     * Gson matches the annotated key imageURL, not the field name imageurl.
     */
    @SerializedName("imageURL") String imageurl;
    @SerializedName("locationType") String locationType;
    @SerializedName("anchor") Point anchor;
    @SerializedName("displayRule") DisplayRule displayRule;
    @SerializedName("status") Integer status;
}
