// Stand-in for the MapsPeople micommon native library (com.mapspeople.micommon), which cannot be had:
// plain Java with only the members the quadarix SDK calls.
package com.mapspeople.micommon;

public class MIFloatRange {
    private final float min, max;
    public MIFloatRange(float min, float max) { this.min = min; this.max = max; }
    public float getMin() { return min; }
    public float getMax() { return max; }
}
