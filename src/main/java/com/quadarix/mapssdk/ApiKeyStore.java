/*
 * Static holder: the key is null until setApiKey runs, and each later call replaces it.
 */
package com.quadarix.mapssdk;

/** Holds the API key given to initialize() until the SDK applies it. */
final class ApiKeyStore {
    private static String apiKey;

    private ApiKeyStore() {
    }

    static void setApiKey(String key) {
        apiKey = key;
    }

    static String getApiKey() {
        return apiKey;
    }
}
