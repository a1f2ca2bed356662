/*
 * Gson-mapped group of resource urls of one type, with an estimated size; getUrls replaces a
 * missing list with an empty one and keeps it.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

final class ResourceGroup {

    @SerializedName("type")
    UrlResourceGroupType type;

    @SerializedName("urls")
    List<String> urls;

    @SerializedName("estimatedSize")
    long estimatedSize;

    final List<String> getUrls() {
        if (urls == null) {
            urls = new ArrayList<>();
        }
        return urls;
    }
}
