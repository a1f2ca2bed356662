// Stand-in for the TextDrawable library's com.amulyakhare.textdrawable.util.ColorGenerator (not served):
// picks a colour from a fixed palette by the key's hash, so the same key always gets the same colour.
package com.amulyakhare.textdrawable.util;

import java.util.Arrays;
import java.util.List;

/**
 * Only MATERIAL and getColor exist here. The library's DEFAULT palette, create and getRandomColor
 * are absent.
 */
public class ColorGenerator {

    /** Material design palette (500 shades). */
    public static final ColorGenerator MATERIAL = new ColorGenerator(Arrays.asList(
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3, 0xFF03A9F4, 0xFF00BCD4,
            0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39, 0xFFFFC107, 0xFFFF9800, 0xFFFF5722, 0xFF795548,
            0xFF607D8B));

    private final List<Integer> colors;

    private ColorGenerator(List<Integer> colors) {
        this.colors = colors;
    }

    public int getColor(Object key) {
        return colors.get(Math.abs(key.hashCode() % colors.size()));
    }
}
