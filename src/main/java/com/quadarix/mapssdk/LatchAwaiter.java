/*
 * Waits on a latch by passing it to ThreadUtils.awaitLatch.
 */
package com.quadarix.mapssdk;

import java.util.concurrent.CountDownLatch;

final class LatchAwaiter {
    private LatchAwaiter() {
    }

    static void await(CountDownLatch latch) {
        ThreadUtils.awaitLatch(latch);
    }
}
