/*
 * Holds one process-wide switch that callers read to decide whether bundled floor tiles may be
 * updated.
 */
package com.quadarix.mapssdk;

/** Whether bundled floor tiles may be replaced by newer ones from the backend */
final class FloorTileOfflineManager {
    /**
     * Starts enabled until setUpdatesEnabled(false) is called.
     */
    static boolean updatesEnabled = true;

    private FloorTileOfflineManager() {
    }

    static void setUpdatesEnabled(boolean enabled) {
        updatesEnabled = enabled;
    }
}
