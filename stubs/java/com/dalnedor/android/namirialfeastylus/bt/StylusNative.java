// Stand-in for the stylus SDK's native library (its JNI entry points k and n), which is not part of the sources:
// it answers from the model the driver named, with the makers' published figures.
package com.dalnedor.android.namirialfeastylus.bt;

final class StylusNative {

    private StylusNative() {
    }

    /** Number of buttons of the stylus. */
    static int k(Device device) {
        return "Bamboo Sketch".equals(device.getName()) ? 2 : 1;
    }

    /** Highest pressure level the stylus reports. */
    static int n(Device device) {
        if ("Bamboo Sketch".equals(device.getName())) {
            return 2047;
        }
        return "Bamboo Fineline 3".equals(device.getName()) ? 4095 : 1023;
    }
}
