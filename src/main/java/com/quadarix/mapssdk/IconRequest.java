/*
 * Holds one pending icon load: the rule name and its target pixel size, where zero means unscaled.
 */
package com.quadarix.mapssdk;

final class IconRequest {
    String ruleName;
    int width, height;
    boolean hasImageSize;
    String id;

    IconRequest(String ruleName) {
        this.ruleName = ruleName;
        width = height = 0;
        hasImageSize = false;
    }
}
