// Stand-in for the MapsPeople micommon native library (com.mapspeople.micommon), which cannot be had:
// plain Java with only the members the quadarix SDK calls.
package com.mapspeople.micommon;

import java.util.List;

public class MIQuery {
    final List<String> properties;
    final String text;
    final MICoordinate near;
    final List<MIOrdering> orderings;
    public MIQuery(List<String> properties, String text, MICoordinate near, List<MIOrdering> orderings) {
        this.properties = properties; this.text = text; this.near = near; this.orderings = orderings;
    }
}
