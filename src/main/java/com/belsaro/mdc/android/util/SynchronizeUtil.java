/*
 * Wraps a CountDownLatch with a count of one; the count never goes back up, so after the first
 * release every await returns at once.
 */
package com.belsaro.mdc.android.util;

import java.util.concurrent.CountDownLatch;

/**
 * One-shot gate between two threads: await blocks until another thread calls release. A release
 * before the await lets the await return at once.
 */
public class SynchronizeUtil {

	private final CountDownLatch mLatch = new CountDownLatch(1);

	public void await() {
		try {
			mLatch.await();
		} catch (InterruptedException e) {
			// Restoring the flag lets the caller see the interrupt, since await then returns
			// without any release having happened.
			Thread.currentThread().interrupt();
		}
	}

	public void release() {
		mLatch.countDown();
	}
}
