/*
 * Mutable pair of double coordinates; negate flips both signs in place and returns the same
 * object, so calls can be chained.
 */
package com.quadarix.mapssdk;

final class Vector2D {
    double x;
    double y;

    Vector2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public final Vector2D negate() {
        x = -x;
        y = -y;

        return this;
    }

    @Override
    public final String toString() {
        return "Vector2D{" +
                "x=" + x +
                ", y=" + y +
                '}';
    }
}
