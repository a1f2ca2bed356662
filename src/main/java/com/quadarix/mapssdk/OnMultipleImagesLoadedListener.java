package com.quadarix.mapssdk;

import com.quadarix.mapssdk.errors.MIError;

import java.util.HashMap;

/**
 * Receives batch-loaded images keyed by string, or an error.
 */
public interface OnMultipleImagesLoadedListener {
    void onResult(HashMap<String, MPImageBatchItem> images, MIError error);
}
