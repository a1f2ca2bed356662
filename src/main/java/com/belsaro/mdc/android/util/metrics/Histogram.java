/*
 * Counts events into fixed buckets, each capped by an upper bound, plus one overflow bucket for
 * values above the last bound, and tracks the largest value seen. All counters and the max are
 * atomics, so add can be called from several threads without locks. merge folds in another
 * histogram with the same bounds by replaying its counts through add. getSnapshot reports the
 * buckets up to the one holding the max as parallel bounds and events arrays, and can clear
 * afterwards.
 */
package com.belsaro.mdc.android.util.metrics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

public class Histogram implements MetricsCollector {

    /**
     * Default bounds in millis
     */
    public static final long[] DEFAULT_DURATION_BOUNDS = new long[]{
            5L, 10L, 25L, 50L, 75L, 100L, 150L, 250L, 350L, 500L, 750L, 1000L, 2500L, 5000L,
            10000L, 25000L, 50000L, 60000L, 75000L, 120000L
    };

    /**
     * Default bounds in bytes
     */
    public static final long[] DEFAULT_SIZE_BOUNDS = new long[]{
            0L, 1 << 7, 1 << 8, 1 << 9, 1 << 10, 1 << 11, 1 << 12, 1 << 13, 1 << 14, 1 << 15,
            1 << 16, 1 << 17, 1 << 18, 1 << 19, 1 << 20, 1 << 21, 1 << 22, 1 << 23, 1 << 24,
            1 << 25, 1 << 26, 1 << 27, 1 << 28, 1 << 29
    };

    /**
     * Default bounds in bytes
     */
    public static final long[] DEFAULT_SMALL_SIZE_BOUNDS = new long[]{
            0L, 1 << 5, 1 << 6, 1 << 7, 1 << 8, 1 << 9, 1 << 10, 1 << 11, 1 << 12, 1 << 13,
            1 << 14, 1 << 15, 1 << 16, 1 << 17, 1 << 18, 1 << 19, 1 << 20
    };

    /**
     * The bucket search in add assumes these bounds ascend. The array is kept as passed, not
     * copied.
     */
    private final long[] bounds;
    /**
     * One counter per bound, plus a last counter at index bounds.length for values above the last
     * bound.
     */
    private final AtomicLongArray events;
    private final AtomicLong maxValue;

    public Histogram(long... bounds) {
        this.maxValue = new AtomicLong(0);
        this.bounds = bounds;
        this.events = new AtomicLongArray(bounds.length + 1);
        clear();
    }

    public void clear() {
        for (int i = 0; i < events.length(); i++) {
            events.set(i, 0L);
        }

        // At least one bound is needed, because with none bounds[0] throws. A positive first bound
        // resets the max to 0, and a negative one resets it to that bound.
        this.maxValue.set(Math.min(0, this.bounds[0]));
    }

    public boolean merge(Histogram other) {
        // Only histograms with identical bounds merge. Otherwise nothing changes and false is
        // returned.
        if (!Arrays.equals(this.bounds, other.bounds)) {
            return false;
        }
        for (int i = 0; i < this.bounds.length; i++) {
            long freq = other.events.get(i);

            if (freq > 0) {
                // Each count is replayed at its bucket's upper bound, so it lands in the same
                // bucket here and may raise this max up to that bound. Example: three events under
                // bound 25 become add(25, 3).
                add(this.bounds[i], freq);
            }
        }
        long freq = other.events.get(this.bounds.length);
        if (freq > 0) {
            // Overflow events are replayed at the other histogram's max. That max exceeds the last
            // bound once the other histogram has recorded an overflow, so the events land in this
            // overflow bucket.
            add(other.maxValue.get(), freq);
        }
        return true;
    }

    public void add(long value) {
        add(value, 1L);
    }

    protected void add(long value, long numEvents) {
        int i = 0;
        // A linear search for the first bound >= value. With DEFAULT_DURATION_BOUNDS, 30 passes 5,
        // 10 and 25 and stops at index 3 (bound 50), exactly 50 also stops there, and 200000 runs
        // past all twenty bounds into overflow index 20.
        while (i < bounds.length && value > bounds[i]) {
            i++;
        }
        events.addAndGet(i, numEvents);

        long oldValue, newValue;
        // A lock-free max update: compareAndSet is retried only while value is above the current
        // max, so concurrent adds never lower it.
        do {
            oldValue = maxValue.get();
            newValue = oldValue < value ? value : oldValue;
        } while (oldValue < newValue && !maxValue.compareAndSet(oldValue, newValue));
    }

    @Override
    public JsonElement getSnapshot(boolean reset) {
        JsonArray jsBounds = new JsonArray();
        JsonArray jsEvents = new JsonArray();

        long totFreq = 0L;
        // include every bucket up to the one holding the max value
        for (int i = 0; i < bounds.length && (i == 0 || bounds[i - 1] < maxValue.get()); i++) {
            long freq = events.get(i);
            jsEvents.add(freq);
            jsBounds.add(bounds[i]);
            totFreq += freq;
        }
        // The overflow bucket has no bound, so it is reported at the max value.
        long overflowFreq = events.get(bounds.length);
        if (overflowFreq > 0) {
            jsEvents.add(overflowFreq);
            jsBounds.add(maxValue.get());
            totFreq += overflowFreq;
        }

        // With no events at all, the result is an empty JSON object rather than empty arrays.
        if (totFreq == 0) {
            return new JsonObject();
        }

        long max = this.maxValue.get();
        if (reset) {
            // The clear runs after the arrays are built, so the returned data holds the values
            // read before the reset.
            clear();
        }

        JsonObject jsResult = new JsonObject();
        jsResult.add("bounds", jsBounds);
        jsResult.add("events", jsEvents);
        return jsResult;
    }

    @Override
    public String getType() {
        return "HISTOGRAM";
    }
}
