/*
 * Callback for a text request: the request, the response body, the HTTP code and the Last-Modified
 * value.
 */
package com.quadarix.mapssdk;

interface UriLoaderListener {
    void onResult(UrlRequest request, String response, int responseCode, String lastModified);
}
