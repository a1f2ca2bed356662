/*
 * Static helpers that turn marker icons and display rules into Google Maps marker options and
 * bitmaps.
 */
package com.quadarix.mapssdk;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.MarkerOptions;

/** Marker bitmaps and options of locations */
final class MarkerFactory {
    private MarkerFactory() {
    }

    /** Options at the location with the icon anchor; the icon image is added when the marker is drawn. */
    static MarkerOptions buildOptions(MarkerIcon icon, MPLocation location) {
        MarkerOptions options = new MarkerOptions().position(location.getLatLng()).anchor(icon.anchorX, icon.anchorY).title(location.getName());
        // Without a descriptor, no icon is set on the options.
        if (icon.descriptor != null) {
            options.icon(icon.descriptor);
        }
        return options;
    }

    /** The icon of the rule (the label is not drawn), or null when it has none */
    static Bitmap createBitmap(LocationDisplayRule rule, String label, boolean withLabel) {
        Bitmap icon = rule.getIcon();
        // The copy is a mutable ARGB_8888 bitmap, so callers can draw on it without touching the
        // rule's bitmap; label and withLabel are not read.
        return icon != null ? icon.copy(Bitmap.Config.ARGB_8888, true) : null;
    }

    static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, int newWidth, int newHeight, boolean filter) {
        // When the size is unchanged, the input bitmap itself is returned, not a copy.
        if (width == newWidth && height == newHeight) {
            return bitmap;
        }
        // Sizes below 1 are raised to 1 because createScaledBitmap rejects zero or negative sizes;
        // for example, 0×40 becomes 1×40.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, newWidth), Math.max(1, newHeight), filter);
    }
}
