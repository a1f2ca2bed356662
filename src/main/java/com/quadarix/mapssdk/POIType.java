/*
 * Gson-filled location type with a name, an icon and a display rule.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

/** A location type of the solution and how its locations are shown */
public class POIType {
    @SerializedName("name") String name;
    @SerializedName("icon") String icon;
    @SerializedName("displayRule") DisplayRule displayRule;

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public DisplayRule getDisplayRule() {
        // Never returns null. When the rule is missing, each call returns a new default
        // DisplayRule, so changes made to it are not kept.
        return displayRule != null ? displayRule : new DisplayRule();
    }
}
