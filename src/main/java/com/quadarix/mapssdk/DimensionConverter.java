/*
 * Converts dp values to pixels using the density that DeviceSettings reports.
 */
package com.quadarix.mapssdk;

/** dp to pixels with the screen density of DeviceSettings */
final class DimensionConverter {
    private DimensionConverter() {
    }

    static float getDensity() {
        return DeviceSettings.getDensity();
    }

    static int scaleToPixels(int dp) {
        return DeviceSettings.scaleToPixels(dp);
    }

    /**
     * The result is dp times density, rounded to the nearest int: 10 dp at density 2.75 gives
     * 27.5, which rounds to 28.
     */
    static int toPixels(int dp) {
        return Math.round(dp * DeviceSettings.getDensity());
    }
}
