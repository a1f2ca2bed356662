/*
 * Maps the resource group names of a data set manifest to constants through Gson; each constant
 * carries the cache sub folder its files go to.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

/** Resource groups of a data set manifest; folderName is the cache sub folder (null: the data set root). */
enum UrlResourceGroupType {
    /**
     * With a null folder, JSON files sit directly in the data set root.
     */
    @SerializedName("json") TYPE_JSON(null),
    @SerializedName("images") TYPE_IMAGES("images"),
    @SerializedName("externalImages") TYPE_EXT_IMAGES("ext_images"),
    @SerializedName("tiles") TYPE_TILES("tiles");

    final String folderName;

    UrlResourceGroupType(String folderName) {
        this.folderName = folderName;
    }
}
