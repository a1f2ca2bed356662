/*
 * resolve never returns normally: every call throws ClassNotFoundException whose message holds the
 * requested offset and length, so callers must handle that exception.
 */
package com.dalnedor.android.namirialfea.license.wsclient.license;

/**
 * Resolves the classes the protected build names through its encoded class table. That table is not part of these
 * sources (and is not decoded here), so no class can be resolved.
 */
final class ClassResolver {
    private ClassResolver() {
    }

    static Object resolve(char key, int length, int offset) throws ClassNotFoundException {
        throw new ClassNotFoundException("class table entry " + offset + "+" + length + " is not in these sources");
    }
}
