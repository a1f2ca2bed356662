/*
 * Immutable holder of a solution's name, default language and languages; the list is stored as
 * passed, not copied.
 */
package com.quadarix.mapssdk;

import java.util.List;

public class SolutionInfo {
    public final String name;
    public final String defaultLanguage;
    public final List<String> availableLanguages;

    SolutionInfo(String name, String defaultLanguage, List<String> availableLanguages) {
        this.name = name;
        this.defaultLanguage = defaultLanguage;
        this.availableLanguages = availableLanguages;
    }
}
