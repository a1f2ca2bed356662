/*
 * Holds a width and a height in ints, read from JSON by Gson or built in code.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

public class ImageSize {
    @SerializedName("width") public int width;
    @SerializedName("height") public int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
