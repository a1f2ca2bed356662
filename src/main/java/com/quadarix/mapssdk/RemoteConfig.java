package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

/**
 * Holds config defined by remote api key settings
 */
class RemoteConfig {
    /**
     * Api key
     */
    @SerializedName("api_key")
    private String apiKey;
    /**
     * Caching for tiles flag
     */
    @SerializedName("offlineTilesEnabled")
    boolean offlineTilesEnabled;
    /**
     * Caching for locations flag
     */
    @SerializedName("offlineLocationsEnabled")
    boolean offlineLocationsEnabled;
    /**
     * Caching for routing flag
     */
    @SerializedName("offlineRoutingEnabled")
    boolean offlineRoutingEnabled;

    /**
     * Set remote config by api key
     */
    RemoteConfig(String apiKey){
        // Only the key is stored. The offline flags stay false until Gson fills them from their
        // SerializedName keys.
        this.apiKey = apiKey;
    }
}
