/*
 * Static helpers for formatting coordinates, copying lists, making random ids and building
 * density-scaled image URLs.
 */
package com.quadarix.mapssdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class Utils {
    private Utils() {
    }

    /** Coordinate with up to 8 decimals, always with a dot, e.g. 57.05 */
    static String CoordToString(double value) {
        String s = String.format(Locale.ROOT, "%.8f", value);
        // Trailing zeros are stripped, for example 57.05 gives "57.05000000", which becomes
        // "57.05". Locale.ROOT keeps the decimal mark a dot on every device.
        s = s.replaceAll("0+$", "");
        // A whole number loses all its decimals: 3 gives "3.", so a zero is added back to make
        // "3.0".
        return s.endsWith(".") ? s + "0" : s;
    }

    /** "lat,lng" */
    static String CoordToString(double lat, double lng) {
        return CoordToString(lat) + "," + CoordToString(lng);
    }

    static <T> List<T> copyList(List<T> list) {
        return list == null ? null : new ArrayList<>(list);
    }

    static <T> List<T> asList(T[] array) {
        return array == null ? new ArrayList<>(0) : new ArrayList<>(Arrays.asList(array));
    }

    static String generateId() {
        return UUID.randomUUID().toString();
    }

    /** Adds the scale to an image url: "icon.png" with scale 2 gives "icon@2x.png"; a scale of 1 or an url without extension is kept. */
    static String scaleIconUrl(String url, float scale) {
        if (url == null || scale <= 1) {
            return url;
        }
        int dot = url.lastIndexOf('.');
        // A dot before the last slash lies in a folder or host name, not in the file name, so
        // "a.b/icon" is returned unchanged.
        if (dot <= url.lastIndexOf('/')) {
            return url;
        }
        return url.substring(0, dot) + "@" + Math.round(scale) + "x" + url.substring(dot);
    }

    static String getScaledImageUrl(String url, float density) {
        // Density 1.4 rounds to 1 and leaves the URL unchanged, while 2.6 rounds to 3 and gives
        // "@3x"; densities below 0.5 are raised to 1.
        return scaleIconUrl(url, Math.max(1, Math.round(density)));
    }
}
