// Stand-in for the MapsPeople micommon native library (com.mapspeople.micommon), which cannot be had:
// plain Java with only the members the quadarix SDK calls.
package com.mapspeople.micommon;

import java.util.ArrayList;
import java.util.EnumSet;

public class MILocation {
    final int id, parentId, sortIndex;
    final ArrayList<String> aliases;
    final ArrayList<Integer> categories;
    final EnumSet<MILocationStatus> status;
    final MIBaseType type;
    final ArrayList<MITextProperty> texts;
    final MIGeometry geometry;
    final float floor;
    public MILocation(int id, int parentId, ArrayList<String> aliases, ArrayList<Integer> categories, EnumSet<MILocationStatus> status,
                      MIBaseType type, ArrayList<MITextProperty> texts, MIGeometry geometry, float floor, int depth, int sortIndex, boolean hasUnitName) {
        this.id = id; this.parentId = parentId; this.aliases = aliases; this.categories = categories; this.status = status; this.type = type;
        this.texts = texts; this.geometry = geometry; this.floor = floor; this.sortIndex = sortIndex;
    }
    @Override public boolean equals(Object o) { return o instanceof MILocation && ((MILocation) o).id == id; }
    @Override public int hashCode() { return id; }
}
