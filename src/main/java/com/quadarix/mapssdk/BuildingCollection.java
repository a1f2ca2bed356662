/*
 * Holds the parsed buildings and sets their merge state: the constructor marks each one 1, and
 * onLocationsBuilt resets each to 0.
 */
package com.quadarix.mapssdk;

import java.util.List;

public class BuildingCollection {
    final List<Building> buildings;

    /** A new collection: every building counts as added. */
    BuildingCollection(List<Building> buildings) {
        this.buildings = buildings;
        for (Building b : buildings) {
            b.setMergeState(1);
        }
    }

    public List<Building> getBuildings() {
        return buildings;
    }

    public Building getBuildingByAdminId(String administrativeId) {
        for (Building b : buildings) {
            // Case-insensitive; buildings without an administrative ID are skipped, a null
            // argument matches none, and the first match wins.
            if (b.getAdministrativeId() != null && b.getAdministrativeId().equalsIgnoreCase(administrativeId)) {
                return b;
            }
        }
        return null;
    }

    final void onLocationsBuilt() {
        for (Building b : buildings) {
            b.setMergeState(0);
        }
    }
}
