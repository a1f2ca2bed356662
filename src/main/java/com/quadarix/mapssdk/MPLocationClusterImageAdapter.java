package com.quadarix.mapssdk;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Supplies a cluster marker's image size from its object count, and its bitmap for a requested
 * size.
 */
public interface MPLocationClusterImageAdapter {
    Bitmap getImage(String clusterId, List<MPLocation> itemsInCluster, ImageSize requestedImageSize);
    ImageSize getImageSize(String clusterId, int objectCount);
}
