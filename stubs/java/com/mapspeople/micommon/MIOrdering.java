// Stand-in for the MapsPeople micommon native library (com.mapspeople.micommon), which cannot be had:
// plain Java with only the members the quadarix SDK calls.
package com.mapspeople.micommon;

public class MIOrdering {
    private final String property;
    private final boolean ascending;
    public MIOrdering(String property, boolean ascending) { this.property = property; this.ascending = ascending; }
    public String getProperty() { return property; }
    public boolean isAscending() { return ascending; }
}
