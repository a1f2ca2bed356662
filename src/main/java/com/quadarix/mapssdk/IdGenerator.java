/*
 * Hands out process-wide unique int ids from one static counter. Each instance also indexes the
 * rules it has given ids to by name. All instance methods are synchronized.
 */
package com.quadarix.mapssdk;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique int ids for this process (location source indexes, display rule ids). An instance is the
 * index of the display rules that got an id, by rule name.
 */
final class IdGenerator {
    /**
     * Starts at 1, so 0 stays free to mean "no id yet" in add.
     */
    private static final AtomicInteger next = new AtomicInteger(1);

    private final HashMap<String, LocationDisplayRule> rules = new HashMap<>();

    static int next() {
        return next.getAndIncrement();
    }

    /** Gives the rule an id if it has none, and indexes it by name. */
    final synchronized void add(LocationDisplayRule rule) {
        // Only id 0 counts as unset, so a rule keeps the id it already has when it is added again.
        if (rule.id == 0) {
            rule.id = next();
        }
        // Rules share the index by name: a second rule with the same name replaces the first.
        rules.put(rule.name, rule);
    }

    final synchronized void remove(LocationDisplayRule rule) {
        rules.remove(rule.name);
    }

    final synchronized LocationDisplayRule getRule(String name) {
        return name != null ? rules.get(name) : null;
    }
}
