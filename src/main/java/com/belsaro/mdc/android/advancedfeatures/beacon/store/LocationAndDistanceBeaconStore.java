/*
 * Process-wide singleton buffer of beacon location and distance records, newest first and capped
 * at 1000 entries. add throttles repeats of the same beacon, and get returns a copy plus a
 * savepoint string naming the newest record. clear(savepoint) then removes that record and
 * everything older, so records added after the get survive. The list operations take _lock, while
 * the throttle fields are touched outside it.
 */
package com.belsaro.mdc.android.advancedfeatures.beacon.store;

import com.belsaro.mdc.android.advancedfeatures.beacon.model.LocationAndDistanceBeaconSendData;

import java.util.ArrayList;

public class LocationAndDistanceBeaconStore {

    private static final String TAG = "LOC_AND_DIST_STORE";
    private static final boolean DEBUG = false;
    private static final int MAX_STORED_LOCATION_COUNT = 1000;
    private static final long MIN_INTERVAL_TO_SAVE_DATA = 5000;

    /**
     * Snapshot returned by get; the savepoint is empty when the list was empty.
     */
    public static final class GetData {
        private String savepoint = "";
        private ArrayList<LocationAndDistanceBeaconSendData> data;

        public GetData(String savepoint, ArrayList<LocationAndDistanceBeaconSendData> data) {
            this.savepoint = savepoint;
            this.data = data;
        }

        public String getSavepoint() { return savepoint; }
        public ArrayList<LocationAndDistanceBeaconSendData> getData() { return data; }
    }


    private static LocationAndDistanceBeaconStore instance = null;
    private static final Object _lock = new Object();

    /**
     * Throttle state for add, timed by the wall clock rather than by the record's own timestamp.
     */
    private String mLastAddedBeaconKey = "";
    private long mLastAddedBeaconTs = 0;
    private ArrayList<LocationAndDistanceBeaconSendData> mListOfLocationData = new ArrayList<>();

    private LocationAndDistanceBeaconStore() {
    }

    public static LocationAndDistanceBeaconStore getInstance() {
        if (instance == null) {
            instance = new LocationAndDistanceBeaconStore();
        }
        return instance;
    }

    /**
     * Adds the data if its beacon key differs from the last added one, or if at least
     * MIN_INTERVAL_TO_SAVE_DATA ms have passed since the last add.
     */
    public void add(LocationAndDistanceBeaconSendData locationData) {
        // Beacon key: uuid, major, minor and type
        String tmpKey = locationData.getUuid() + "_" + locationData.getMajor() + "_ " + locationData.getMinor() + "_" + locationData.getType();
        // Example: beacon A at t=0 is stored and A at t=3000 is dropped. B at t=3500 is stored,
        // and A at t=4000 is stored again because the last key is now B.
        if (!tmpKey.equals(mLastAddedBeaconKey)) {
            mLastAddedBeaconKey = tmpKey;
            mLastAddedBeaconTs = System.currentTimeMillis();
            _add(locationData);
        } else {
            if ((System.currentTimeMillis() - mLastAddedBeaconTs) >= MIN_INTERVAL_TO_SAVE_DATA) {
                mLastAddedBeaconTs = System.currentTimeMillis();
                _add(locationData);
            }
        }
    }

    private void _add(LocationAndDistanceBeaconSendData locationData) {
        synchronized (_lock) {
            // Inserting at index 0 keeps newest first, so trimming the tail discards the oldest
            // record once the list passes 1000.
            mListOfLocationData.add(0, locationData);
            if (mListOfLocationData.size() > MAX_STORED_LOCATION_COUNT) {
                mListOfLocationData.remove(mListOfLocationData.size() - 1);
            }
        }
    }

    public GetData get() {
        GetData ret;
        synchronized (_lock) {
            String savePoint = "";
            if (!mListOfLocationData.isEmpty()) {
                LocationAndDistanceBeaconSendData locationData = mListOfLocationData.get(0);
                // Same key format as add with the record timestamp appended; clear must rebuild it
                // identically to find a match.
                savePoint = locationData.getUuid() + "_" + locationData.getMajor() + "_ " + locationData.getMinor() + "_" + locationData.getType() + "_" + locationData.getTs();
            }
            // Shallow copy, so later adds and clears don't change the caller's list, though the
            // records themselves are shared.
            ret = new GetData(savePoint, (ArrayList<LocationAndDistanceBeaconSendData>) mListOfLocationData.clone());
        }
        return ret;
    }

    public void clear(String savePoint) {
        synchronized (_lock) {
            // An empty savepoint, as returned by get on an empty store, clears everything.
            if (savePoint.isEmpty()) {
                mListOfLocationData.clear();
            } else {
                boolean foundSavePoint = false;
                ArrayList<LocationAndDistanceBeaconSendData> bucket = new ArrayList<>();
                // Everything from the first match onward is older than or equal to the snapshot's
                // newest record. Example: snapshot [n3,n2,n1] with savepoint n3, then n4 is added;
                // clearing leaves [n4]. If no record matches, nothing is removed.
                for (LocationAndDistanceBeaconSendData locationData : mListOfLocationData) {
                    // Check if this is savepoint
                    String currentSavepoint = locationData.getUuid() + "_" + locationData.getMajor() + "_ " + locationData.getMinor() + "_" + locationData.getType() + "_" + locationData.getTs();
                    if (currentSavepoint.equals(savePoint)) {
                        foundSavePoint = true;
                    }

                    // Select items for removal
                    if (foundSavePoint) {
                        // Add item for removal
                        bucket.add(locationData);
                    }
                }

                // Remove selected items
                mListOfLocationData.removeAll(bucket);
            }
        }
    }

    public int size() {
        return mListOfLocationData.size();
    }
}
