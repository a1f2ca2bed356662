/*
 * Static guards used across the SDK: the initialization checks read the QuadaRix instance state,
 * and the condition checks either throw or log depending on developer mode. Each check returns its
 * condition, so callers can also branch on the result.
 */
package com.quadarix.mapssdk;

import android.os.Looper;

import com.quadarix.mapssdk.errors.QuadaRixException;

/** Checks of the SDK state and of arguments. A failed check throws in developer mode and is logged otherwise. */
final class Preconditions {
    private Preconditions() {
    }

    /** True once QuadaRix.initialize() has run (and until onApplicationTerminate()) */
    static boolean isInitialized() {
        QuadaRix instance = QuadaRix.peekInstance();
        // A missing instance counts as not initialized.
        return instance != null && instance.state != QuadaRix.STATE_NOT_INITIALIZED;
    }

    /** Like isInitialized(), running the warning when not initialized */
    static boolean checkInitialized(Runnable warning) {
        boolean initialized = isInitialized();
        // The warning runs only on failure, and it may be null.
        if (!initialized && warning != null) {
            warning.run();
        }
        return initialized;
    }

    static boolean check(boolean condition, String message) {
        if (!condition) {
            if (dbglog.isDeveloperMode()) {
                // In developer mode the failure is thrown, so the log line below is reached only
                // outside developer mode.
                throw new QuadaRixException(dbglog.GENERAL_TAG + message);
            }
            dbglog.LogW(dbglog.GENERAL_TAG, message);
        }
        return condition;
    }

    static boolean checkArgument(boolean condition, String message) {
        // Outside developer mode a failed argument check is neither thrown nor logged; the caller
        // only gets false.
        if (!condition && dbglog.isDeveloperMode()) {
            throw new IllegalArgumentException(dbglog.GENERAL_TAG + message);
        }
        return condition;
    }

    static void checkNotOnMainThread() {
        // Compares loopers, so a background thread without a looper (null) also passes.
        check(Looper.myLooper() != Looper.getMainLooper(), "Must not be called on the main thread");
    }

    static void assertBackgroundThread() {
        checkNotOnMainThread();
    }
}
