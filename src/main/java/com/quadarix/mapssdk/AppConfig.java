/*
 * Gson model: appSettings is filled from the JSON field of the same name and is null when the
 * reply lacks it.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/** The app configuration of the solution (settings and menu info as key/values) */
public class AppConfig {
    @SerializedName("appSettings") Map<String, String> appSettings;

    public Map<String, String> getAppSettings() {
        return appSettings;
    }
}
