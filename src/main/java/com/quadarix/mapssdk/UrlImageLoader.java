/*
 * Loads one image by URL through MPDataLoader. The URL is also the cache key, and the current
 * language is ignored. Network fetches skip the text path: the response stream is decoded straight
 * into a Bitmap, a successful result is put in memory, and the listener gets either the bitmap or
 * an MIError built from failureCode and the HTTP status.
 */
package com.quadarix.mapssdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quadarix.mapssdk.errors.MIError;

import java.io.InputStream;

/** Loads an image; images are cached like the data, by their url. */
final class UrlImageLoader extends MPDataLoader<Bitmap> {
    UrlImageLoader(String url) {
        cacheKey = url;
        useCurrentLanguage = false;
        failureCode = 4001;
        errorCode = 4001;
    }

    @Override
    protected final void loadData(OnMPDataReadyListener<Bitmap> listener) {
        load(cacheKey, listener);
    }

    /** Images are binary: they are read as a stream, not as text. */
    @Override
    protected void fetchFromNetwork(String dataUrl, boolean isInMemory, boolean isOnDisk) {
        UrlClient.loadStream(new UrlRequest.Builder(dataUrl).build(), (request, data, code, lastModified) -> {
            // Decoding is tried only on HTTP 200 with a body; a failed decode leaves the bitmap
            // null.
            Bitmap bitmap = code == 200 && data != null ? parseStream(data) : null;
            if (bitmap != null) {
                putInMemory(bitmap);
            }
            if (listener != null && !isCancelled()) {
                // A 200 response that does not decode is still reported as an error, with
                // httpStatus 200. Cancelled loads get no callback, but a good bitmap is cached
                // before that check, so the next load can use it.
                listener.onMPDataReady(bitmap, bitmap != null ? null : new MIError(failureCode, code));
            }
        });
    }

    @Override
    protected final Bitmap parseStream(InputStream stream) {
        return BitmapFactory.decodeStream(stream);
    }

    @Override
    protected final Bitmap parseString(String data) {
        // Images never arrive as text, so the string parser gives no bitmap.
        return null;
    }
}
