package com.quadarix.mapssdk;

/**
 * Notified of internal SDK state transitions, with the new and the previous state.
 */
interface OnInternalStateChangedListener {
    void onStateChanged(int newState, int oldState);
}
