/*
 * Gson-filled map style that is identified by its folder.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

/** A map style of a venue: its tiles are in folder */
public class MapStyle {
    @SerializedName("folder") String folder;
    @SerializedName("displayName") String displayName;

    public String getFolder() {
        return folder;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use only the folder, so styles with the same folder but different
        // display names are equal. Two null folders are also equal.
        return o instanceof MapStyle && java.util.Objects.equals(folder, ((MapStyle) o).folder);
    }

    @Override
    public int hashCode() {
        return folder != null ? folder.hashCode() : 0;
    }
}
