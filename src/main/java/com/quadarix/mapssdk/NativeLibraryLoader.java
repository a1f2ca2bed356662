/*
 * Loads SDK libraries by name once per process and records whether each came from a native library
 * or from a Java class fallback.
 */
package com.quadarix.mapssdk;

import java.util.HashMap;

/**
 * Loads the SDK native libraries. Where a library is not in the app, its Java implementation is used
 * when present on the class path (micommon: com.mapspeople.micommon).
 */
final class NativeLibraryLoader {
    /**
     * Maps a library name to "native" or "java". Names that fail to load are not stored, so a
     * later call tries again.
     */
    static HashMap<String, String> loadedLibraries = new HashMap<>();

    private static final HashMap<String, String> javaImplementations = new HashMap<>();

    static {
        javaImplementations.put("micommon", "com.mapspeople.micommon.MILocationService");
    }

    private NativeLibraryLoader() {
    }

    /**
     * Synchronized so that concurrent callers can't both load the same library or race on the
     * maps.
     */
    static synchronized boolean loadLibrary(String name) {
        if (loadedLibraries.containsKey(name)) {
            return true;
        }
        try {
            System.loadLibrary(name);
            loadedLibraries.put(name, "native");
            return true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            // Only names listed in javaImplementations have a fallback; Class.forName loads and
            // initializes the class, which shows it is present.
            String className = javaImplementations.get(name);
            try {
                if (className != null) {
                    Class.forName(className);
                    loadedLibraries.put(name, "java");
                    return true;
                }
            } catch (ClassNotFoundException ignored) {
            }
            // Reached when the name has no fallback or the fallback class is missing.
            dbglog.LogE(dbglog.GENERAL_TAG, "Library " + name + " could not be loaded");
            return false;
        }
    }

    static boolean load(String name) {
        return loadLibrary(name);
    }
}
