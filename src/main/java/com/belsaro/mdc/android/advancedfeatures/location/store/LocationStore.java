/*
 * A thread-shared, newest-first buffer of up to 1000 LocationData entries, reached through one
 * lazily created instance. All list changes take the static lock. get returns a copy together with
 * a savepoint string taken from the newest entry's toString. Passing that savepoint to clear
 * removes the matching entry and everything older. Entries added after the snapshot stay in the
 * list.
 */
package com.belsaro.mdc.android.advancedfeatures.location.store;

import com.belsaro.mdc.android.advancedfeatures.location.model.LocationData;

import java.util.ArrayList;

public class LocationStore {

    private static final boolean DEBUG = false;
    private static final String TAG = "LOCATION_STORE";

    // Costanti private
    private static final int MAX_STORED_LOCATION_COUNT = 1000;

    // Attributio Singleton
    private static LocationStore instance = null;
    // Lock oggetto
    private final static Object _lock = new Object();

    /**
     * Index 0 holds the newest entry.
     */
    private ArrayList<LocationData> mListOfLocationData = null;

    private LocationStore() {
        super();
        // Instanzio la lista delle ubicazioni
        mListOfLocationData = new ArrayList<LocationData>();
    }

    public static LocationStore getInstance() {
        if (instance == null) {
            instance = new LocationStore();
        }
        return instance;
    }

    /**
     * Inserts at the front. When the size goes over 1000, the last (oldest) entry is dropped, so
     * the 1001st add removes the entry added first.
     */
    public void addLocation(LocationData locationData) {
        synchronized (_lock) {
            //Aggiongo la ubicazione alla lista
            mListOfLocationData.add(0, locationData);
            // Controllo il numero di ubicazioni
            if (mListOfLocationData.size() > MAX_STORED_LOCATION_COUNT) {
                mListOfLocationData.remove(mListOfLocationData.size() - 1);
            }
        }
    }

    /**
     * The savepoint is "" when the list is empty. Passing "" to clear later empties the whole
     * list.
     */
    public GetData get() {

        GetData getData;

        synchronized (_lock) {
            // Creo la chiave per il savePoint
            String savePoint = "";
            if (!mListOfLocationData.isEmpty()){
                savePoint = mListOfLocationData.get(0).toString();
            }
            // A shallow clone: later adds and clears leave this snapshot list unchanged, but it
            // shares the LocationData objects.
            getData =  new GetData(savePoint, (ArrayList<LocationData>)mListOfLocationData.clone());
        }

        return getData;
    }

    /**
     * Example: a snapshot taken of [C,B,A] has savepoint C. After D is added, the list is
     * [D,C,B,A], and clear removes C, B and A, leaving D. If no entry matches the savepoint,
     * nothing is removed.
     */
    public void clear(final String savePoint) {
        synchronized (_lock) {
            if (savePoint.isEmpty()) {
                mListOfLocationData.clear();
            } else {
                boolean savePointFind = false;
                ArrayList<LocationData> oldData = new ArrayList<LocationData>();
                for (LocationData locationData : mListOfLocationData) {
                    if (locationData.toString().equals(savePoint)) {
                        savePointFind = true;
                    }
                    if (savePointFind) {
                        oldData.add(locationData);
                    }
                }
                // LocationData does not override equals, so removeAll removes these exact objects.
                mListOfLocationData.removeAll(oldData);
            }
        }
    }

    /**
     * Reads the size without taking the lock.
     */
    public int size(){
        return mListOfLocationData.size();
    }

    /**
     * Inner class
     */
    public static final class GetData {

        private String savepoint = "";
        private ArrayList<LocationData> data;

        public GetData(String savePoint, ArrayList<LocationData> data) {
            super();
            this.savepoint = savePoint;
            this.data = data;
        }

        public String getSavepoint() {
            return savepoint;
        }

        public ArrayList<LocationData> getData() {
            return data;
        }

    }

}
