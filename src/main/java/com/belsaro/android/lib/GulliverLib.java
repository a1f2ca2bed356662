/*
 * Holds static switches shared across the library. The private constructor keeps it from being
 * instantiated.
 */
package com.belsaro.android.lib;

/**
 * Library-wide switches.
 */
public class GulliverLib {

	/** When true the db layer logs every statement and its timings. */
	public static boolean DEBUG = false;

	private GulliverLib() {
	}
}
