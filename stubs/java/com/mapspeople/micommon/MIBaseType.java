// Stand-in for the MapsPeople micommon native library (com.mapspeople.micommon), which cannot be had:
// plain Java with only the members the quadarix SDK calls.
package com.mapspeople.micommon;

public enum MIBaseType { POI, ROOM, AREA, BUILDING, VENUE, FLOOR, ASSET }
