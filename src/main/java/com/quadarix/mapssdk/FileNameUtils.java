/*
 * Turns urls and other text into names that are safe to use as files. The constructor stores the
 * converted form of a path, which Gson writes as "path".
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

/** File names for cached urls, and the cache folder (path) of a data set. */
class FileNameUtils {
    @SerializedName("path")
    final String path;

    FileNameUtils(String path) {
        this.path = toFileName(path);
    }

    /** Every character other than a letter, digit, dot, dash or underscore becomes "_", e.g. "https://a/b?c=1" gives "https___a_b_c_1". */
    static String toFileName(String text) {
        // Null becomes an empty name. A data set called "my set" maps to "my_set".
        return text == null ? "" : text.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
