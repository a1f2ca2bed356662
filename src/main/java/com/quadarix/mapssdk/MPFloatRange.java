/*
 * Immutable float range handed to the common library as MIFloatRange; min and max are neither
 * checked nor ordered.
 */
package com.quadarix.mapssdk;

import com.mapspeople.micommon.MIFloatRange;

public class MPFloatRange {
    final float min;
    final float max;

    public MPFloatRange(float min, float max) {
        this.min = min;
        this.max = max;
    }

    MIFloatRange toMIFloatRange() {
        return new MIFloatRange(min, max);
    }
}
