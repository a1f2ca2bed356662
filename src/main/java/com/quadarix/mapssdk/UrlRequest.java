package com.quadarix.mapssdk;

import android.text.TextUtils;

import java.io.File;

/**
 * Class to define a url request.
 */
final class UrlRequest {
    /**
     * Url
     */
    String url;
    /**
     * Caching flag
     */
    boolean cacheEnabled;
    /**
     * Key reference
     */
    String key;
    /**
     * File reference
     */
    File file;
    /**
     * User agent
     */
    String userAgent;
    /** Cancelled by the caller (GatewayResolver); a cancelled call reports no error. */
    boolean cancelled;
    /** Where the body is stored, when set */
    File destFile;
    /** If-Modified-Since value to send, when set */
    String lastModified;
    /** OkHttp tag, used to cancel the call */
    String tag = "";

    final String getUrl() {
        return url;
    }

    private UrlRequest() {}

    /* Returns the scheme and host part of the url. */
    final String getBaseUrl() {
        final String[] substrings = url.split("/");
        return "https://" + substrings[2];
    }

    static final class Builder {
        String url;
        File file = null;
        String id = "";
        private String body = null;

        /**
         * @param url The url to download from.
         */
        public Builder(String url) {
            this.url = url;
        }

        /**
         * @return An instance of UrlRequest with the set options
         */
        public final UrlRequest build() {

            // A null or empty url fails when the request is built rather than when it is
            // downloaded.
            if (TextUtils.isEmpty(url)) {
                throw new IllegalStateException("A url must be set");
            }

            UrlRequest request = new UrlRequest();
            request.url = this.url;
            request.key = this.id;
            request.file = this.file;
            // cacheEnabled is never set here and stays false.
            request.userAgent = body;

            return request;
        }
    }
}
