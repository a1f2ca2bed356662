/*
 * Position reading with an optional floor, bearing and accuracy, each guarded by a has-method,
 * plus the provider and the Android Location it came from. The setters let readers fill in or
 * adjust these values.
 */
package com.quadarix.mapssdk;

/** A position from a position provider */
public interface PositionResult {
    Point getPoint();
    boolean hasFloor();
    int getFloor();
    void setFloor(int value);
    boolean hasBearing();
    float getBearing();
    void setBearing(float value);
    boolean hasAccuracy();
    float getAccuracy();
    void setAccuracy(float value);
    PositionProvider getProvider();
    void setProvider(PositionProvider provider);
    android.location.Location getAndroidLocation();
    void setAndroidLocation(android.location.Location location);
}
