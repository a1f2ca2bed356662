/*
 * Immutable pairing of a batch-loaded bitmap with its integer request status, read through
 * getBitmap and the package field.
 */
package com.quadarix.mapssdk;

import android.graphics.Bitmap;

/** A loaded image with the status of its request */
public class MPImageBatchItem {
    private final Bitmap bitmap;
    final int status;

    MPImageBatchItem(Bitmap bitmap, int status) {
        this.bitmap = bitmap;
        this.status = status;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
