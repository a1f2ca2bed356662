/*
 * Keeps a set of bit flags in one int; hasFlags is true when any bit of the given mask is set.
 */
package com.quadarix.mapssdk;

final class BitFlags {

    private int flags;

    BitFlags() {
        flags = 0;
    }

    final void setFlags(int set) {
        flags |= set;
    }

    final void clearFlags(int clear) {
        flags = flags & (~clear);
    }

    final boolean hasFlags(int hasFlags) {
        int f = flags & hasFlags;
        return f != 0;
    }
}
