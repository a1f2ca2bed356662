/*
 * Each collector reports a JSON snapshot and a type name. Its nested Builder gathers a name, a
 * label and a unit, hands them with the collector to the shared registry, and returns what the
 * registry returns, typed as the collector's class.
 */
package com.belsaro.mdc.android.util.metrics;

import com.google.gson.JsonElement;

/**
 * A metric that collects values and gives them as JSON for the metrics upload.
 */
public interface MetricsCollector {

    /**
     * The collected data; with reset true the collector starts again from empty.
     */
    JsonElement getSnapshot(boolean reset);

    /**
     * The collector type written in the snapshot, e.g. "HISTOGRAM".
     */
    String getType();

    /**
     * Names a collector and registers it in MetricsCollectorRegistry.INSTANCE.
     */
    final class Builder {
        private String name;
        private String label;
        private MetricsUnit unit;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setUnit(MetricsUnit unit) {
            this.unit = unit;
            return this;
        }

        public <T extends MetricsCollector> T register(T collector) {
            // This builder always passes null as the fourth argument; any setter not called leaves
            // its value null too.
            return MetricsCollectorRegistry.INSTANCE.register(name, label, null, unit, collector);
        }
    }
}
