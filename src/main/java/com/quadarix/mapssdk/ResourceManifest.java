/*
 * Gson-mapped list of resource groups with their total estimated size; findGroup returns the first
 * group whose type equals the given one, or null when none matches.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class ResourceManifest {
    private static final String TAG = "bw";

    @SerializedName("resources")
    List<ResourceGroup> resources;

    @SerializedName("totalEstimatedSize")
    @Expose
    long totalEstimatedSize;

    final ResourceGroup findGroup(UrlResourceGroupType type) {
        for (ResourceGroup rg : resources) {
            if (rg.type == type) {
                return rg;
            }
        }

        return null;
    }
}
