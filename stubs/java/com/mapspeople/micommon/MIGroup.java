// Stand-in for the MapsPeople micommon native library (com.mapspeople.micommon), which cannot be had:
// plain Java with only the members the quadarix SDK calls.
package com.mapspeople.micommon;

import java.util.ArrayList;
import java.util.EnumSet;

public class MIGroup {
    final int id;
    final ArrayList<String> aliases;
    final ArrayList<MITextProperty> names;
    final EnumSet<MILocationStatus> statuses;
    public MIGroup(int id, ArrayList<String> aliases, ArrayList<MITextProperty> names, EnumSet<MILocationStatus> statuses) {
        this.id = id; this.aliases = aliases; this.names = names; this.statuses = statuses;
    }
}
