/*
 * Tests the Histogram and TopK metrics and their Gson JSON snapshots. A snapshot taken with true
 * is followed by an empty one, so that flag resets the counts. A histogram merge is accepted only
 * between histograms with the same bounds.
 */
package com.belsaro.mdc.android.util.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

public class MetricsTest {

    @Test
    public void histogramBucketsValuesByUpperBoundAndMerges() {
        // Bounds 10, 50 and 100 give three buckets plus one for larger values. With no events, the
        // snapshot is an empty object.
        Histogram h = new Histogram(10L, 50L, 100L);
        assertEquals(new JsonObject(), h.getSnapshot(false));
        h.add(10);   // on a bound: that bound's bucket
        h.add(30);
        h.add(30);
        h.add(500);  // overflow bucket, listed at the max value
        JsonObject snap = h.getSnapshot(false).getAsJsonObject();
        // The overflow bucket is listed at the largest value recorded, 500, which adds a fourth
        // bound.
        assertEquals("[10,50,100,500]", snap.get("bounds").toString());
        // 10 counts in the first bucket, both 30s in the 50 bucket, nothing in the 100 bucket, and
        // 500 in the overflow bucket.
        assertEquals("[1,2,0,1]", snap.get("events").toString());

        Histogram other = new Histogram(10L, 50L, 100L);
        assertTrue(other.merge(h));
        // A histogram with different bounds is refused, and the counts merged just before stay as
        // they are.
        assertFalse(other.merge(new Histogram(1L)));
        assertEquals("[1,2,0,1]", other.getSnapshot(true).getAsJsonObject().get("events").toString());
        assertEquals(new JsonObject(), other.getSnapshot(false));
    }

    @Test
    public void topKKeepsTheHighestAndCountsOrMeasures() {
        // Keeps only the 2 keys with the highest counts.
        TopK count = new TopK(TopK.TopKStoreType.Count, 2);
        count.add("a");
        count.add("b");
        count.add("b");
        count.add("c");
        count.add("c");
        count.add("c");
        JsonArray top = count.getSnapshot(true).getAsJsonArray();
        assertEquals(2, top.size());
        // c (count 3) comes before b (count 2), and a (count 1) is dropped.
        assertEquals("c", top.get(0).getAsJsonObject().get("key").getAsString());
        assertEquals("b", top.get(1).getAsJsonObject().get("key").getAsString());
        // The snapshot taken with true just before emptied the store.
        assertEquals(0, count.getSnapshot(false).getAsJsonArray().size());

        // MinMax keeps the minimum, maximum, average and frequency of each key's values; 10 and 30
        // average to 20 over 2 values.
        TopK minMax = new TopK(TopK.TopKStoreType.MinMax, 1);
        minMax.add("q", 10);
        minMax.add("q", 30);
        JsonObject q = minMax.getSnapshot(false).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(10, q.get("min").getAsLong());
        assertEquals(30, q.get("max").getAsLong());
        assertEquals(20, q.get("avg").getAsLong());
        assertEquals(2, q.get("freq").getAsLong());
        // add without a value is expected to throw on a MinMax store.
        try {
            minMax.add("q");
            throw new AssertionError("add(key) is for Count only");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
