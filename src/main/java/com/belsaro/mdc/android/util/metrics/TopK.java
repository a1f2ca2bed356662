/*
 * Keeps per-key statistics and reports the k highest-ranked keys. In Count mode an entry counts
 * hits. In MinMax mode it keeps min, max, sum and count of the values and ranks by max. add
 * creates or updates an entry under its own lock, and once the map grows past threshold keys, a
 * single thread evicts the lowest-ranked ones. getSnapshot copies every entry, optionally clears
 * the map, sorts the copies highest first and returns at most k of them as JSON.
 */
package com.belsaro.mdc.android.util.metrics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class TopK implements MetricsCollector {

    /**
     * MinMax ranks keys by their largest value, and Count ranks them by how often they were added.
     */
    public enum TopKStoreType {MinMax, Count}

    private final ConcurrentHashMap<String, TopEntry> data;
    /**
     * Lets only one cleanup run at a time. A thread that finds the flag taken skips eviction
     * instead of waiting.
     */
    private final AtomicBoolean evictLock;
    /**
     * The key count that triggers eviction and that eviction trims back to: twice k, but at least
     * 64. Example: k of 10 gives 64, and k of 50 gives 100.
     */
    private final int threshold;
    private final TopKStoreType type;
    private final int k;

    public TopK(final TopKStoreType type, final int size) {
        this.evictLock = new AtomicBoolean(false);
        this.threshold = Math.max(64, size * 2);
        this.data = new ConcurrentHashMap<>(this.threshold);
        this.k = size;
        this.type = type;
    }

    public void clear() {
        this.data.clear();
    }

    public void add(final String key) {
        // Only Count entries ignore the value, so the one-argument form is limited to them.
        if (this.type != TopKStoreType.Count) {
            throw new UnsupportedOperationException("use add(key, value)");
        }
        add(key, 1L);
    }

    public void add(final String key, final long value) {
        TopEntry te = this.data.get(key);
        if (te == null) {
            te = createEntry(key);
            // When two threads add the same new key, putIfAbsent keeps whichever entry reached the
            // map first.
            this.data.putIfAbsent(key, te);
        }

        // Entries have no locking of their own, so each entry's monitor serializes the updates to
        // that key.
        synchronized (te) {
            te.setValue(value);
        }

        // Eviction starts only once the map exceeds threshold, for example on the 65th key when
        // threshold is 64.
        if (this.data.size() > this.threshold) {
            cleanup();
        }
    }

    private TopEntry createEntry(final String key) {
        switch (this.type) {
            case Count:
                return new CountEntry(key);
            case MinMax:
                return new MinMaxEntry(key);
            default:
                throw new UnsupportedOperationException();
        }
    }

    private void cleanup() {
        if (this.evictLock.compareAndSet(false, true)) {
            // Key and sort value are copied first, so the sort works on a fixed view while other
            // threads keep updating entries.
            List<BasicTopEntry> items = new ArrayList<>(this.data.size());
            for (TopEntry te : this.data.values()) {
                items.add(new BasicTopEntry(te.getKey(), te.getSortValue()));
            }

            if (items.size() > 0) {
                // The sort puts the highest sort value first, with ties broken by key in ascending
                // order. Removing from index threshold onward keeps the threshold best keys.
                // Example: 70 keys with threshold 64 drops the six lowest.
                Collections.sort(items);
                for (int i = this.threshold; i < items.size(); i++) {
                    this.data.remove(items.get(i).key);
                }
            }

            this.evictLock.set(false);
        }
    }

    @Override
    public JsonElement getSnapshot(boolean reset) {
        if (this.data.isEmpty()) {
            return new JsonArray();
        }

        List<TopEntry> bag = new ArrayList<>(this.k * 2);
        for (TopEntry te : this.data.values()) {
            // Each entry is copied, so the reported values survive the clear below and any later
            // updates.
            bag.add(te.cloneEntry());
        }

        if (reset) {
            clear();
        }

        if (bag.isEmpty()) {
            return new JsonArray();
        }

        Collections.sort(bag);
        JsonArray jsSortedBag = new JsonArray();
        // At most k entries are reported, highest first, and fewer when fewer keys exist.
        int limit = Math.min(this.k, bag.size());
        for (int i = 0; i < limit; i++) {
            jsSortedBag.add(bag.get(i).toJson());
        }
        return jsSortedBag;
    }

    @Override
    public String getType() {
        return "TOP_K";
    }


    private static final class BasicTopEntry implements Comparable<BasicTopEntry> {
        private final String key;
        private final long sortValue;

        private BasicTopEntry(final String key, final long sortValue) {
            this.key = key;
            this.sortValue = sortValue;
        }

        @Override
        public int compareTo(final BasicTopEntry that) {
            // The arguments are swapped to sort by sort value in descending order.
            int r = Long.compare(that.sortValue, this.sortValue);
            return r == 0 ? this.key.compareTo(that.key) : r;
        }
    }

    private static abstract class TopEntry implements Comparable<TopEntry> {

        private final String key;

        protected TopEntry(final String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }

        /**
         * The only caller is add, which holds the entry's monitor.
         */
        protected abstract void setValue(long value);

        protected abstract TopEntry cloneEntry();

        /**
         * The ranking value used by eviction and by the snapshot sort.
         */
        protected abstract long getSortValue();

        protected abstract JsonObject toJson();

        @Override
        public int compareTo(TopEntry that) {
            int r = Long.compare(that.getSortValue(), this.getSortValue());
            return r == 0 ? this.getKey().compareTo(that.getKey()) : r;
        }
    }

    private static final class MinMaxEntry extends TopEntry {
        private long min;
        private long max;
        private long maxTs;
        private long freq;
        private long sum;
        private final String[] traceIds;
        private long traceIndex;

        public MinMaxEntry(MinMaxEntry entry) {
            super(entry.getKey());
            this.min = entry.min;
            this.max = entry.max;
            this.maxTs = entry.maxTs;
            this.freq = entry.freq;
            this.sum = entry.sum;
            this.traceIds = new String[4];
            System.arraycopy(entry.traceIds, 0, this.traceIds, 0, this.traceIds.length);
            this.traceIndex = entry.traceIndex;
        }

        public MinMaxEntry(String key) {
            super(key);
            // These start values make the first setValue set both min and max to its value.
            this.min = Long.MAX_VALUE;
            this.max = Long.MIN_VALUE;
            this.maxTs = 0L;
            this.freq = 0L;
            this.sum = 0L;
            this.traceIds = new String[4];
            this.traceIndex = 0L;
        }

        @Override
        protected TopEntry cloneEntry() {
            return new MinMaxEntry(this);
        }

        @Override
        protected void setValue(long value) {

            // Because of >=, a repeat of the max moves maxTs to the latest call. Example: values
            // 7, 9, 9 give max 9 with maxTs from the third call, min 7, sum 25, freq 3 and avg 8.
            if (value >= this.max) {
                this.max = value;
                this.maxTs = System.currentTimeMillis();
            }

            this.min = Math.min(this.min, value);
            this.sum += value;
            this.freq++;
        }

        @Override
        protected long getSortValue() {
            return this.max;
        }

        @Override
        public JsonObject toJson() {
            JsonObject jsItem = new JsonObject();
            jsItem.addProperty("key", getKey());
            jsItem.addProperty("maxTs", this.maxTs);
            jsItem.addProperty("min", this.min);
            jsItem.addProperty("max", this.max);
            // Integer average truncated toward zero. An entry that has not yet received a value
            // has freq 0 and reports an average of 0.
            jsItem.addProperty("avg", this.freq == 0L ? 0L : this.sum / this.freq);
            jsItem.addProperty("freq", this.freq);
            return jsItem;
        }
    }

    private static final class CountEntry extends TopEntry {
        private long freq;

        public CountEntry(CountEntry entry) {
            super(entry.getKey());
            this.freq = entry.freq;
        }

        public CountEntry(String key) {
            super(key);
            this.freq = 0L;
        }

        @Override
        protected TopEntry cloneEntry() {
            return new CountEntry(this);
        }

        @Override
        protected void setValue(long value) {
            // The value is ignored, and each call counts one hit.
            this.freq++;
        }

        @Override
        protected long getSortValue() {
            // Ranking by hit count puts the most frequent keys first.
            return this.freq;
        }

        @Override
        protected JsonObject toJson() {
            JsonObject jsItem = new JsonObject();
            jsItem.addProperty("key", getKey());
            jsItem.addProperty("count", this.freq);
            return jsItem;
        }
    }

}
