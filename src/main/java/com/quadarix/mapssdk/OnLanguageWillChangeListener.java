package com.quadarix.mapssdk;

/**
 * Notified before the SDK language changes, with the old and the new language.
 */
interface OnLanguageWillChangeListener {
    void onLanguageWillChange(String oldLanguage, String newLanguage);
}
