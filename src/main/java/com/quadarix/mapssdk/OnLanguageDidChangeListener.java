package com.quadarix.mapssdk;

/**
 * Notified after the SDK language has changed, with the old and the new language.
 */
interface OnLanguageDidChangeListener {
    void onLanguageDidChange(String oldLanguage, String newLanguage);
}
