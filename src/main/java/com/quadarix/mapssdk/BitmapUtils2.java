/*
 * Renders a drawable resource into a new ARGB bitmap of the requested size; getBitmapFromResource
 * is a plain alias of createBitmap.
 */
package com.quadarix.mapssdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/** Bitmaps from drawable resources, scaled and optionally tinted */
final class BitmapUtils2 {
    private BitmapUtils2() {
    }

    /** The resource image at width x height; a tint other than 0 recolours it. */
    static Bitmap createBitmap(int resId, int tint, int width, int height, boolean filter) {
        // Resources come from the SDK's config manager, not from a Context passed in.
        Bitmap src = BitmapFactory.decodeResource(QuadaRix.getConfigManager().resources, resId);
        // A resource that fails to decode becomes a solid grey placeholder of the target size
        // instead of a null result.
        if (src == null) {
            src = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
            src.eraseColor(Color.GRAY);
        }
        // Sizes below 1 are raised to 1 because Bitmap.createBitmap rejects zero or negative
        // sizes; a request for 0×40 yields 1×40.
        Bitmap out = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(filter);
        if (tint != 0) {
            // SRC_IN keeps the image's alpha and replaces its colour with the tint, so an icon
            // becomes a one-colour silhouette. A tint of 0 means no recolouring.
            paint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
        }
        new Canvas(out).drawBitmap(Bitmap.createScaledBitmap(src, out.getWidth(), out.getHeight(), filter), 0, 0, paint);
        return out;
    }

    static Bitmap getBitmapFromResource(int resId, int tint, int width, int height, boolean filter) {
        return createBitmap(resId, tint, width, height, filter);
    }
}
