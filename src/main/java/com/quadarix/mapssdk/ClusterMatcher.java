/*
 * Draws a number onto a mutable copy of a marker bitmap, so the base image passed in stays
 * unchanged.
 */
package com.quadarix.mapssdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Cluster icons: the marker image with the number of clustered locations on it */
final class ClusterMatcher {
    private ClusterMatcher() {
    }

    static Bitmap createClusterIcon(Bitmap base, int count) {
        Bitmap out = base.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text height is half the icon height, and the baseline sits at 65% of it. For a 40px icon
        // that is 20px text with its baseline at 26px, roughly centring the digits.
        paint.setTextSize(out.getHeight() * 0.5f);
        new Canvas(out).drawText(String.valueOf(count), out.getWidth() / 2f, out.getHeight() * 0.65f, paint);
        return out;
    }

    /**
     * Only wraps the two dimensions in an ImageSize.
     */
    static ImageSize sizeOf(int width, int height) {
        return new ImageSize(width, height);
    }
}
