/*
 * Provides static helpers for checking JSON text.
 */
package com.quadarix.mapssdk;

/** JSON text helpers */
public final class JSONUtil {
    private JSONUtil() {
    }

    /** True for null, blank or "null" text; an empty array or object is content. */
    public static boolean isEmpty(String json) {
        // trim is applied before both checks, so " null " also counts as empty.
        return json == null || json.trim().isEmpty() || json.trim().equals("null");
    }
}
