/*
 * Loads images from urls asynchronously and reports them through listeners; callers also use it to
 * clear its cache and shut it down.
 */
package com.quadarix.mapssdk;

import java.util.List;

public interface ImageProvider {
    void loadImageAsync(String url, OnSingleImageLoadedListener listener);
    void loadImagesAsync(List<String> urls, OnMultipleImagesLoadedListener listener);
    void clearCache();
    void terminate();
}
