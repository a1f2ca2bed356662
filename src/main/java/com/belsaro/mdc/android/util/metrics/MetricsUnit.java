/*
 * Has a single constant, for times counted in milliseconds.
 */
package com.belsaro.mdc.android.util.metrics;

/**
 * Unit of the values a collector counts; its name is written in the metrics snapshot.
 */
public enum MetricsUnit {
    TIME_MS
}
