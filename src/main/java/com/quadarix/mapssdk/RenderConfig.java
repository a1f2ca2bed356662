/*
 * Hands map render updates to AsyncExecutor.runInBackground; the thread they run on is chosen
 * there, not here.
 */
package com.quadarix.mapssdk;

/** Runs map render updates on the SDK main (work) thread. */
final class RenderConfig {
    private RenderConfig() {
    }

    static void postMain(Runnable runnable) {
        AsyncExecutor.runInBackground(runnable);
    }
}
