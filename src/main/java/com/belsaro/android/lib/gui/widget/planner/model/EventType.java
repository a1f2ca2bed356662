/*
 * Plain enum with no data or methods; LOOKUP_AND_FREE combines the two single kinds.
 */
package com.belsaro.android.lib.gui.widget.planner.model;

/**
 * Which events the user may create in a PlannerView: none, free ones (free item list only),
 * lookup ones (lookup table item only) or both kinds.
 */
public enum EventType {
	NOTHING,
	FREE_ONLY,
	LOOKUP_ONLY,
	LOOKUP_AND_FREE
}
