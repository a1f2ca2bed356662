/*
 * Tracks one map view's shown locations, its selection and a bitmask of pending updates, and
 * reacts to SDK events such as API key, language, state and data readiness. Update flags only
 * build up here, through addUpdateFlags.
 */
package com.quadarix.mapssdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK part of a map view: the locations it shows, its selection and the pending redraw flags.
 * attachCount counts the map views attached to it.
 */
public class MapControl {
    int attachCount;
    int updateFlags;
    final List<MPLocation> shownLocations = new ArrayList<>();
    MPLocation selectedLocation;
    boolean dataReady;
    boolean destroyed;

    final void addUpdateFlags(int flags) {
        updateFlags |= flags;
    }

    /**
     * The list is replaced, not merged, so locations missing from the argument disappear from the
     * view.
     */
    final void refreshLocations(List<MPLocation> locations) {
        shownLocations.clear();
        shownLocations.addAll(locations);
        addUpdateFlags(1);
    }

    final void deSelectLocation() {
        selectedLocation = null;
    }

    final void onApiKeyChanged(String newKey, String oldKey) {
        shownLocations.clear();
        dataReady = false;
    }

    /**
     * dataReady is set before the locations are copied from QuadaRix.getLocations().
     */
    final void onDataReady() {
        dataReady = true;
        refreshLocations(QuadaRix.getLocations());
    }

    final void onLanguageChanged(String oldLanguage, String newLanguage) {
        addUpdateFlags(8);
    }

    final void onInternalStateChanged(int newState, int oldState) {
        // Any state other than ready clears dataReady. Reaching ready does not set it again; only
        // onDataReady does.
        if (newState != QuadaRix.STATE_READY) {
            dataReady = false;
        }
    }

    final void onDestroy() {
        destroyed = true;
        shownLocations.clear();
        selectedLocation = null;
    }
}
