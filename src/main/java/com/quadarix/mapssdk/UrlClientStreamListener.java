/*
 * Callback for a binary request: the request, the response stream, the HTTP code and the
 * Last-Modified value.
 */
package com.quadarix.mapssdk;

import java.io.InputStream;

interface UrlClientStreamListener {
    void onResult(UrlRequest request, InputStream data, int responseCode, String lastModified);
}
