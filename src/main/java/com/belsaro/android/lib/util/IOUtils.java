/*
 * One static helper. Swallowing close errors keeps a close in a finally block from replacing an
 * exception that is already being thrown.
 */
package com.belsaro.android.lib.util;

import java.io.Closeable;

/**
 * Stream, socket, cursor and statement closing.
 */
public class IOUtils {

	private IOUtils() {
	}

	/** Closes the resource, ignoring null and any error on close. */
	public static void closeSilently(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (Exception e) {
			// ignored: nothing more can be done with a resource that fails to close
		}
	}
}
