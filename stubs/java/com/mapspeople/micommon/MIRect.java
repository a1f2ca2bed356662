// Stand-in for the MapsPeople micommon native library (com.mapspeople.micommon), which cannot be had:
// plain Java with only the members the quadarix SDK calls.
package com.mapspeople.micommon;

public class MIRect {
    private final float x, y, width, height;
    public MIRect(float x, float y, float width, float height) { this.x = x; this.y = y; this.width = width; this.height = height; }
    public float getX() { return x; }
    public float getY() { return y; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    boolean intersects(MIRect o) { return x < o.x + o.width && o.x < x + width && y < o.y + o.height && o.y < y + height; }
}
