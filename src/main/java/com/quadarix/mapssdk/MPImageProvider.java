/*
 * Loads bitmaps for lists of URLs on a background thread pool through a lazily created singleton,
 * and keeps finished results in an in-memory map keyed by URL. loadImagesAsync splits a request
 * into URLs already in that map and URLs that need a UrlImageLoader, then queues dispatchLoads on
 * the executor. dispatchLoads starts each loader, and onImageLoaded records each result and calls
 * the listener once every loader's URL has one. The single-image call wraps the batch call and
 * takes its own URL's entry from the result. terminate clears the map, stops the executor and
 * marks it idle, so the next request creates a new executor.
 */
package com.quadarix.mapssdk;

import android.graphics.Bitmap;

import com.quadarix.mapssdk.errors.MIError;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MPImageProvider implements ImageProvider {

    private static MPImageProvider instance;
    private HashMap<String, MPImageBatchItem> imageCache = new HashMap<>();
    private ThreadPoolExecutor executor;
    private boolean executorIdle = true;
    private final static String logTag = "MPImageProvider";

    private MPImageProvider() {}

    /**
     * Double-checked creation under the class lock; every later call returns the same instance.
     */
    public static MPImageProvider get() {
        if (instance == null) {
            synchronized (MPImageProvider.class) {
                if (instance == null) {
                    instance = new MPImageProvider();
                }
            }
        }
        return instance;
    }

    @Override
    public void loadImageAsync(String imageUrl, final OnSingleImageLoadedListener listener) {
        // Rejects "" and whitespace-only URLs before any work is queued, reporting the problem
        // through the listener instead of throwing.
        if (imageUrl.isEmpty() || imageUrl.trim().length() == 0) {
            listener.onResult(null, new MIError(4000, "loadImageAsync - Empty or null imageUrl"));
            return;
        }
        final String url = imageUrl;

        List<String> imageUrlList = Collections.singletonList(imageUrl);

        loadImagesAsync(imageUrlList, (imageBatch, globalError) -> deliverSingleResult(url, listener, imageBatch, globalError));
    }

    /**
     * Takes the requested URL's item from the batch. The batch-level error is passed on whether or
     * not a bitmap exists.
     */
    private static void deliverSingleResult(String imageUrl, OnSingleImageLoadedListener listener, HashMap<String, MPImageBatchItem> imageBatch, MIError globalError) {
        if (imageBatch != null) {
            MPImageBatchItem item = imageBatch.get(imageUrl);

            if (item.getBitmap() != null) {
                listener.onResult(item.getBitmap(), globalError);
            } else {
                listener.onResult(null, globalError);
            }
        } else {
            listener.onResult(null, globalError);
        }
    }

    @Override
    public void loadImagesAsync(List<String> imageUrlList, final OnMultipleImagesLoadedListener listener) {
        if (imageUrlList.isEmpty()) {
            listener.onResult(null, new MIError(4000, "loadImagesAsync - Empty imageUrlList"));
            return;
        }

        final HashMap<String, UrlImageLoader> dataLoaders = new HashMap<>();
        final HashMap<String, MPImageBatchItem> requestResults = new HashMap<>();

        if (dbglog.isDeveloperMode()) {
            dbglog.LogI(logTag, "Expect " + imageUrlList.size() + " images/errors from DataLoader<Bitmap>");
        }

        // Cached URLs go straight into the results, and only the remaining URLs get a loader.
        for (String imageUrl : imageUrlList) {
            if (imageCache.containsKey(imageUrl)) {
                requestResults.put(imageUrl, imageCache.get(imageUrl));
            } else {
                dataLoaders.put(imageUrl, new UrlImageLoader(imageUrl));
            }
        }

        final MPImageProvider ip = this;
        Runnable loadTask = () -> ip.dispatchLoads(dataLoaders, requestResults, listener);

        // Creates an executor on the first call and after terminate. With zero core threads and a
        // 10 ms keep-alive, idle worker threads end soon after the queue empties.
        if (executorIdle) {
            executor = new ThreadPoolExecutor(0, ThreadUtils.getPoolSize(), 10, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>());
            executorIdle = false;
        }
        executor.execute(loadTask);
    }

    private void dispatchLoads(HashMap<String, UrlImageLoader> dataLoaders, HashMap<String, MPImageBatchItem> requestResults, OnMultipleImagesLoadedListener listener) {
        // Once terminate has set executorIdle, queued tasks return here without loading anything
        // or calling the listener.
        if(executorIdle) {
            return;
        }

        for (Map.Entry<String, UrlImageLoader> entry : dataLoaders.entrySet()) {
            final MPImageProvider image_provider = this;
            entry.getValue().loadData((OnMPDataReadyListener<Bitmap>) (bitmap, error) -> {
                image_provider.onImageLoaded(requestResults, entry, dataLoaders, listener, bitmap, error);
            });
        }

        // When every URL was cached, no onImageLoaded call will arrive, so the cached results are
        // delivered here straight away.
        if (dataLoaders.isEmpty()) {
            listener.onResult(requestResults, null);
        }
    }

    private void onImageLoaded(final HashMap<String, MPImageBatchItem> requestResults,
                               final Map.Entry<String, UrlImageLoader> entry,
                               final HashMap<String, UrlImageLoader> dataLoaders, OnMultipleImagesLoadedListener listener, Bitmap bitmap, MIError error) {

        if (dbglog.isDeveloperMode()) {
            dbglog.LogE(logTag, "Got image/error from DataLoader<Bitmap>");
        }

        MPImageBatchItem item;

        // A bitmap with no error is stored with code 200. Otherwise the error's code is used, or
        // 20 when the bitmap is missing and no error object was given.
        if (bitmap != null && error == null) {
            item = new MPImageBatchItem(bitmap, 200);
        } else {
            int errCode = 20;

            if (error != null) {
                errCode = error.code;
            }
            item = new MPImageBatchItem(bitmap, errCode);
        }

        requestResults.put(entry.getKey(), item);

        // The batch is complete once every loader's URL has an entry; with three loaders, the
        // listener fires on the third result. The results, including items that carry an error
        // code, are cached only after the listener returns.
        if (requestResults.keySet().containsAll(dataLoaders.keySet())) {
            listener.onResult(requestResults, null);
            imageCache.putAll(requestResults);
        }
    }

    @Override
    public void clearCache() {
        imageCache.clear();
    }

    @Override
    public void terminate() {
        imageCache.clear();
        if (executor != null) executor.shutdownNow();
        executorIdle = true;
    }
}
