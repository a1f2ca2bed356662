/*
 * Keeps the display rules by name in insertion order, next to an IdGenerator index that gives each
 * rule an id. mergeRules adds rules and sets a changed flag. Callers read that flag and reset it
 * with setChanged.
 */
package com.quadarix.mapssdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** The display rules by name: the solution rules and those the app added. */
final class DisplayRuleStore {
    static final int defaultIcon = R.drawable.misdk_ph_tr;

    private final LinkedHashMap<String, LocationDisplayRule> rules = new LinkedHashMap<>();
    final IdGenerator ruleIndex = new IdGenerator();
    LocationDisplayRule defaultRule;
    final LocationDisplayRule baseRule = new LocationDisplayRule("sdk_base_displayrule", null);
    private boolean changed;

    /**
     * An exact-name lookup comes first. When it misses, the first rule in insertion order whose
     * name matches case-insensitively is returned.
     */
    final LocationDisplayRule findRule(String name) {
        if (name == null) {
            return null;
        }
        LocationDisplayRule rule = rules.get(name);
        if (rule == null) {
            for (LocationDisplayRule r : rules.values()) {
                if (r.name.equalsIgnoreCase(name)) {
                    return r;
                }
            }
        }
        return rule;
    }

    /**
     * Exact match only, unlike findRule.
     */
    final LocationDisplayRule getRule(String name) {
        return name != null ? rules.get(name) : null;
    }

    final DisplayRuleStore getRuleSet() {
        return this;
    }

    final boolean removeRule(LocationDisplayRule rule) {
        // The rule is dropped from both the id index and the map, so the two stay in step.
        ruleIndex.remove(rule);
        return rules.remove(rule.name) != null;
    }

    /** Adds the rules; a rule with a known name replaces the old one only when override is set. */
    final boolean mergeRules(List<LocationDisplayRule> newRules, boolean override) {
        boolean merged = false;
        for (LocationDisplayRule rule : newRules) {
            // When override is set, a rule with a known name replaces the old one. IdGenerator.add
            // keeps any id the new rule already has.
            if (override || !rules.containsKey(rule.name)) {
                rules.put(rule.name, rule);
                ruleIndex.add(rule);
                merged = true;
            }
        }
        // The |= keeps an earlier true until setChanged clears it, so a merge that adds nothing
        // does not hide an earlier change.
        changed |= merged;
        return merged;
    }

    final LocationDisplayRule[] getAllRules() {
        // Returns a new array in insertion order, so changing it leaves the store unchanged.
        return new ArrayList<>(rules.values()).toArray(new LocationDisplayRule[0]);
    }

    final void setChanged(boolean changed) {
        this.changed = changed;
    }

    final boolean isChanged() {
        return changed;
    }
}
