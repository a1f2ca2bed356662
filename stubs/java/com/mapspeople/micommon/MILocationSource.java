// Stand-in for the MapsPeople micommon native library (com.mapspeople.micommon), which cannot be had:
// plain Java with only the members the quadarix SDK calls.
package com.mapspeople.micommon;

import java.util.ArrayList;

public abstract class MILocationSource {
    public abstract ArrayList<MILocation> getLocations();
    public abstract void addLocationsObserver(MILocationsObserver observer);
    public abstract void removeLocationsObserver(MILocationsObserver observer);
    public abstract MILocationSourceStatus status();
    public abstract int sourceId();
}
