/*
 * Contract for a positioning source: it is started and stopped with a string argument and pushes
 * PositionResult updates to registered listeners until it is terminated.
 */
package com.quadarix.mapssdk;

/** A source of device positions (set with QuadaRix.setPositionProvider()) */
public interface PositionProvider {
    void startPositioning(String arg);
    void stopPositioning(String arg);
    boolean isRunning();
    void addOnPositionUpdateListener(OnPositionUpdateListener listener);
    void removeOnPositionUpdateListener(OnPositionUpdateListener listener);
    void terminate();
}
