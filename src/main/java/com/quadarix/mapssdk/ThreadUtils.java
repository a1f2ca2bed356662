package com.quadarix.mapssdk;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

final class ThreadUtils {

    private static int cpuCount;

    /**
     * Waits until the count reaches zero. An interrupt ends the wait early, and the interrupt flag
     * is not restored.
     */
    static void awaitLatch(final CountDownLatch latch)  {
        try {
            latch.await();
        } catch (InterruptedException ignored) {
        }
    }

    static String threadDebugInfo() {
        String result = "";

        if (dbglog.isDeveloperMode()) {
            Thread thread = Thread.currentThread();
            result = "Thread Name: " + thread.getName()
                    + ", isMain: " + (Looper.myLooper() == Looper.getMainLooper());
        }

        return result;
    }

    /**
     * Get the thread pool size: the number of available processors, at most 4
     * @return The size of the pool
     */
    static int getPoolSize() {
        // Computed once, e.g. 8 processors give 4 and 2 give 2.
        if (cpuCount == 0) {
            cpuCount = Math.min(4, Runtime.getRuntime().availableProcessors());
        }
        return cpuCount;
    }
}
