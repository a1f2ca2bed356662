/*
 * Wraps a beacon list for delivery on the event bus; it stores the reference it is given and
 * returns that same list, with no copy made here.
 */
package com.belsaro.mdc.android.model.eventbus;

import com.belsaro.mdc.android.model.MdcBeacon;

import java.util.ArrayList;

/**
 * Posted by the beacon service when the set of beacons in range, or one of their distances, has
 * changed. The list is the service's copy and is not changed afterwards.
 */
public class BeaconDiscoveredEvent {

	private ArrayList<MdcBeacon> mBeaconList;

	public BeaconDiscoveredEvent(ArrayList<MdcBeacon> beaconList) {
		mBeaconList = beaconList;
	}

	public ArrayList<MdcBeacon> getBeaconList() {
		return mBeaconList;
	}

}
