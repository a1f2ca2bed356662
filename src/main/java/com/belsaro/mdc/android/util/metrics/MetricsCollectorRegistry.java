/*
 * A process-wide registry of named metrics collectors, each stored with its label, help text and
 * unit. register files a collector under its name. getSnapshot walks all collectors, asks each for
 * its data and wraps that data with the stored metadata into one JSON object per collector. The
 * map is concurrent, so registration and snapshots can run on different threads.
 */
package com.belsaro.mdc.android.util.metrics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public final class MetricsCollectorRegistry {

    /**
     * This is the single shared instance, and the private constructor prevents any other.
     */
    public static final MetricsCollectorRegistry INSTANCE = new MetricsCollectorRegistry();

    private final ConcurrentHashMap<String, CollectorInfo> collectorMap = new ConcurrentHashMap<>();

    private MetricsCollectorRegistry() {
    }

    public <T extends MetricsCollector> T register(String name, String label, String help, MetricsUnit unit, T collector) {
        CollectorInfo info = new CollectorInfo(name, label, help, unit, collector);
        // A name already present keeps its first entry and the new one is dropped. The argument is
        // still returned to the caller either way.
        collectorMap.putIfAbsent(info.name, info);
        return collector;
    }

    public JsonArray getSnapshot(final boolean reset) {
        JsonArray array = new JsonArray();
        // The array follows the map's iteration order, which need not match registration order.
        for (CollectorInfo ci : collectorMap.values()) {
            // reset is passed straight through, so each collector decides what clearing means for
            // it.
            array.add(ci.toJson(ci.getSnapshot(reset)));
        }
        return array;
    }

    private static final class CollectorInfo {
        private final String name;
        private final String label;
        private final String help;
        private final MetricsUnit unit;
        private final MetricsCollector collector;

        private CollectorInfo(String name, String label, String help, MetricsUnit unit, MetricsCollector collector) {
            this.name = name;
            this.label = label;
            this.help = help;
            this.unit = unit;
            this.collector = collector;
        }

        public JsonObject toJson(JsonElement js) {
            JsonObject jsResult = new JsonObject();
            jsResult.addProperty("name", this.name);
            jsResult.addProperty("label", this.label);
            jsResult.addProperty("type", this.collector.getType());
            jsResult.addProperty("unit", this.unit.name());
            // The help field is left out when it is null or empty.
            if (StringUtils.isNotEmpty(help)){
                jsResult.addProperty("help", this.help);
            }
            jsResult.add("data", js);
            return jsResult;
        }

        public JsonElement getSnapshot(boolean reset) {
            return this.collector.getSnapshot(reset);
        }

        @Override
        public int hashCode() {
            // Equality and hash use the name alone, the same value the map is keyed by.
            return this.name.hashCode();
        }

        @Override
        public boolean equals(Object that) {
            if (this == that) return true;
            if (that == null) return false;
            if (!(that instanceof CollectorInfo)) return false;

            CollectorInfo cti = (CollectorInfo) that;
            return this.name.equals(cti.name);
        }
    }


}
