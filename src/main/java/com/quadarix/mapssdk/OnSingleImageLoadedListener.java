package com.quadarix.mapssdk;

import android.graphics.Bitmap;

import com.quadarix.mapssdk.errors.MIError;

/**
 * Receives one loaded bitmap, or an error.
 */
public interface OnSingleImageLoadedListener {
    void onResult(Bitmap bitmap, MIError error);
}
