/*
 * Describes one marker's bitmap, size, anchor and Maps options. create() builds a shared template
 * once, from a default resource bitmap scaled to 8 by 8, and returns a shallow copy of it on each
 * call. The copies share the bitmap and options, but each gets its own BitmapDescriptor.
 */
package com.quadarix.mapssdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

final class MarkerIcon {
    static Bitmap defaultBitmap;
    static MarkerIcon sharedInstance;

    int type;

    MarkerOptions options;
    BitmapDescriptor descriptor;
    int width;
    int height;
    Bitmap bitmap;
    Bitmap scaledBitmap;
    float anchorX;
    float anchorY;

    MarkerIcon(int type) {

        this.type = type;
        // Anchors of 0.5 centre the bitmap on the marker position.
        this.anchorX = 0.5f;
        this.anchorY = 0.5f;
    }

    /* Create a shallow copy */
    private MarkerIcon(MarkerIcon origin) {

        this.options = origin.options;
        this.bitmap = origin.bitmap;
        this.scaledBitmap = origin.scaledBitmap;
        this.width = origin.width;
        this.height = origin.height;
        this.anchorX = origin.anchorX;
        this.anchorY = origin.anchorY;
        this.descriptor = BitmapDescriptorFactory.fromBitmap(this.bitmap);
        // Copies always get type 1, whatever the source's type.
        this.type = 1;
    }

    static MarkerIcon create() {

        if (sharedInstance == null) {

            if (defaultBitmap == null) {

                initDefaultBitmap();
            }

            sharedInstance = new MarkerIcon(1);
            sharedInstance.bitmap = defaultBitmap;
            // The template's width and height are the default bitmap's, so 8 by 8.
            sharedInstance.width = sharedInstance.bitmap.getWidth();
            sharedInstance.height = sharedInstance.bitmap.getHeight();
        }
        return new MarkerIcon(sharedInstance);
    }

    static void initDefaultBitmap() {
        // make sure default styles are initialized
        LocationDisplayRule.ensureDefaults();

        Bitmap rawBmp = BitmapFactory.decodeResource(QuadaRix.getConfigManager().resources, R.drawable.misdk_ph_tr);
        defaultBitmap = Bitmap.createScaledBitmap(rawBmp, 8, 8, true);
    }
}
