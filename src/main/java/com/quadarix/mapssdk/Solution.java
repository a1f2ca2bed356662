/*
 * Gson model of a solution: its name, default language, available languages and location types,
 * with getters that return the parsed lists as they are.
 */
package com.quadarix.mapssdk;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The solution: name, languages and the location types with their display rules */
public class Solution {
    @SerializedName("name") String mName;
    @SerializedName("defaultLanguage") String mDefaultLanguage;
    @SerializedName("availableLanguages") List<String> mAvailableLanguages;
    @SerializedName("types") List<POIType> types;

    public String getDefaultLanguage() {
        return mDefaultLanguage;
    }

    public List<String> getAvailableLanguages() {
        return mAvailableLanguages;
    }

    public List<POIType> getTypes() {
        return types;
    }

    public boolean hasLanguage(String language) {
        // Exact, case-sensitive match through List.contains; a solution with no languages list has
        // no language, so the answer is false rather than an exception.
        return mAvailableLanguages != null && mAvailableLanguages.contains(language);
    }
}
