/*
 * Gson model of a venue's info: a name and an array of aliases, which may be null when absent.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

/** Name and aliases of a venue */
class VenueInfo {
    @SerializedName("name") String name;
    @SerializedName("aliases") String[] aliases;

    String[] getAliases() {
        return aliases;
    }
}
