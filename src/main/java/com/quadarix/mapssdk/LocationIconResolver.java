/*
 * Loads a location's display-rule icon asynchronously and writes the bitmap onto the location when
 * the load finishes. resolveAdvancedIcon sizes an IconRequest from the rule's image size, image
 * scale and screen density, then passes the icon path to the shared image provider. The callback,
 * applyResolvedIcon, looks the location up again by id. On success it stores the bitmap and raises
 * update flags on the location's view and the map control. Without a bitmap it drops the display
 * rule and clears the location's icon-related bits.
 */
package com.quadarix.mapssdk;

import android.graphics.Bitmap;

import com.quadarix.mapssdk.errors.MIError;

import java.util.ArrayList;
import java.util.List;

final class LocationIconResolver
{
    static final String TAG = "an";

    static final int errorIconResId = R.drawable.misdk_ic_error_24dp;

    List<List<String>> idGroups = new ArrayList<>();

    private long lastLoadTime = 0;
    private long retryCount = 0;

    List<String> idList = new ArrayList<>();

    /**
     * Volatile together with the double-checked locking in getInstance, so concurrent first
     * callers end up sharing a single instance.
     */
    private static volatile LocationIconResolver instance = null;

    private LocationIconResolver() {

    }

    public static LocationIconResolver getInstance() {
        if (instance == null) {
            synchronized (LocationIconResolver.class) {
                if (instance == null) {
                    instance = new LocationIconResolver();
                }
            }
        }
        return instance;
    }

    static boolean resolveAdvancedIcon(final MPLocation location, final MapControl mapControl) {
        if (location == null) {
            if (dbglog.isDeveloperMode()) {
                dbglog.LogI(TAG, "resolveLocationAdvancedIcon location is null : returning false");
            }
            return false;
        }
        DisplayRule displayRule = location.properties.displayRule;
        if (displayRule == null) {
            return false;
        }

        String locId = location.getId();

        // The request carries only the id and size, not the location object, so the callback must
        // re-fetch the location, and a location no longer found by id is skipped.
        IconRequest request = new IconRequest(locId);

        boolean isImageIcon = (location.flags & 2) != 0;

        float sdpScale = 0f;
        if (isImageIcon) {
            final ImageSize imageSize = displayRule.imageSize;
            if (imageSize == null) {
                return false;
            }

            Float imgScale = displayRule.imageScale;
            if (imgScale == null) {
                imgScale = 1.0f;
            }

            // Example: imageScale 1.5 on a density-2 screen gives 3.0, so an imageSize of 24x20
            // requests 72x60 pixels; the int casts truncate any fraction.
            sdpScale = imgScale * DeviceSettings.getScreenDensity();

            request.width = (int) (imageSize.width * sdpScale);
            request.height = (int) (imageSize.height * sdpScale);
        }

        // Image icons get a path rewritten for the computed scale, other icons use the rule's path
        // unchanged, and a null path is sent as an empty string.
        String iconPath = isImageIcon ? Utils.getScaledImageUrl(displayRule.icon, sdpScale) : displayRule.icon;

        if (iconPath == null) {
            iconPath = "";
        }
        // Returning true only means the load was started; whether an icon was applied is decided
        // later in applyResolvedIcon.
        QuadaRix.getImageProvider().loadImageAsync(iconPath, (b, miError) -> applyResolvedIcon(request, mapControl, b, miError));
        return true;
    }

    private static void applyResolvedIcon(IconRequest request, MapControl mapControl, Bitmap b, MIError miError) {
        if (request == null) return;

        final String locId = request.id;

        MPLocation location = QuadaRix.getLocationById(locId);

        if (location == null) return;

        Bitmap img = b;

        // If the image wasn't loaded & dbglog is enabled, use an error icon instead
        if (img == null) {
            // The error icon is built only in developer mode, at the maximum text width in both
            // dimensions; otherwise img stays null and the else branch runs.
            int MAX_TEXT_WIDTH = LocationDisplayRule.getMaxTextWidth();
            if (dbglog.isDeveloperMode()) {
                img = BitmapUtils2.getBitmapFromResource(errorIconResId, 0, MAX_TEXT_WIDTH, MAX_TEXT_WIDTH, true);
            }
        }

        if (img != null) {

            // For non-image icons these stay 0, because resolveAdvancedIcon sets the request size
            // only on the image path.
            int width = request.width;
            int height = request.height;

            // Clear the image flag.
            if ((location.dirtyFlags & 0x10) != 0) {
                location.dirtyFlags &= ~0x10;
            }

            // The icon was loaded - create an MPIconInfo
            if (location.iconInfo == null) {
                location.iconInfo = new MPIconInfo();
            }
            // Assign the img to the location.
            location.iconInfo.setImage(img, width, height);
            location.clearStateFlags(1);

            if (location.mapView != null) {
                location.mapView.addUpdateFlags(32);
            }

            if (mapControl != null) {
                // Write a pending update flag on MapControl.
                mapControl.addUpdateFlags(256);
            }

        } else {
            // Removing the display rule makes later resolveAdvancedIcon calls for this location
            // return false at the null-rule check.
            location.properties.displayRule = null;
            // Nothing can be done for this location, so mark its display rule as handled
            location.clearStateFlags(1);
            // Clear the image flag
            location.dirtyFlags &= ~0x10;
            // Finally clear the icon bit-flags.
            location.flags &= ~0x17;

            if (location.mapView != null) {
                // Remove the pending update flags.
                location.mapView.updateFlags &= ~0x60;
            }
        }
    }
}
