/*
 * Derives the offline switches from FileCache: every offline feature is on exactly when FileCache
 * is initialized and has found an offline API key. The tiles-updates switch is separate static
 * state.
 */
package com.quadarix.mapssdk;

/** Offline data bundled in the app assets (folder offline-data), as FileCache found it. */
final class OfflineSettings {
    private static boolean offlineTilesUpdatesEnabled = true;

    private OfflineSettings() {
    }

    /** The API key the bundled data belongs to, or null without bundled data */
    static String getApiKey() {
        // Returns null before FileCache is initialized, so offline mode reads as off until then.
        return FileCache.isInitialized() ? FileCache.getInstance().offlineApiKey : null;
    }

    static boolean isOfflineModeEnabled() {
        return getApiKey() != null;
    }

    static boolean isOfflineLocationsEnabled() {
        return isOfflineModeEnabled();
    }

    static boolean isOfflineRoutingEnabled() {
        return isOfflineModeEnabled();
    }

    static boolean isOfflineTilesEnabled() {
        return isOfflineModeEnabled();
    }

    /**
     * Independent of isOfflineTilesEnabled; it keeps its value even without bundled data.
     */
    static void setOfflineTilesUpdatesEnabled(boolean enabled) {
        offlineTilesUpdatesEnabled = enabled;
    }

    static boolean isOfflineTilesUpdatesEnabled() {
        return offlineTilesUpdatesEnabled;
    }
}
