/*
 * Turns the loaded venues and buildings into location lists, caches them per data key and reports
 * changes and status to observers. requestLocations starts loadLocations on a background thread,
 * which hands dataReadyListener to the LocationLoader. That callback then gets venue and building
 * locations through loadVenueAndBuildingLocations, waiting for a data sync first if those
 * collections are not loaded yet. handleLoadedLocations merges the two sets of results into
 * locationsCache, notifies observers and finally calls the stored resultListener. The terminated
 * flag stops any of these steps that have not started yet.
 */
package com.quadarix.mapssdk;

import com.quadarix.mapssdk.errors.MIError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Location source that builds locations from the loaded venues, buildings and floors, keeps them cached
 * and passes changes on to registered observers.
 */
public class MPQuadaRixLocationSource implements MPLocationSource {

    static final String LOG_TAG = MPQuadaRixLocationSource.class.getSimpleName();

    /**
     * Set once by terminate and read by requestLocations, loadLocations and
     * loadVenueAndBuildingLocations, so each later step stops before doing more work.
     */
    private final AtomicBoolean terminated = new AtomicBoolean();

    /**
     * Static, so every instance of this class shares one lock guarding its status reads and
     * writes.
     */
    private static final Object LOCK = new Object();

    /**
     * Callback for handling result of loading locations
     */
    OnResultReadyListener resultListener;

    ///@formatter:off
    /**
     * This is the callback for loading locations. When it returns, the locations will be cached and live updated.
     * It also handles condition-checks and resultListener invocation.
     */
    OnMPDataReadyListener<LocationChanges> dataReadyListener = new OnMPDataReadyListener<LocationChanges>() {
        // Called by the LocationLoader with the change lists it loaded. A null data argument ends
        // the call at once, so resultListener is not invoked in that case.
        @Override
        public void onMPDataReady(LocationChanges data, MIError miError) {
            if (data != null) {
                // The loader's added, updated and deleted-id lists are kept here and combined
                // later with the lists built from venues and buildings.
                final List<MPLocation> outdoors = data.added;
                final List<MPLocation> buildings = data.updated;
                final List<String> floorIds = data.deletedIds;

                if (dbglog.isDeveloperMode()) {
                    dbglog.Log(LOG_TAG, "Got locations - continue(1) - Got error: " + String.valueOf(miError));
                }

                // Stored on the instance so the final resultListener call in
                // handleLoadedLocations, or in the error branch below, can report it; a copy is
                // kept rather than the caller's object.
                error = miError != null ? new MIError(miError) : null;

                final boolean hasOutdoor = (outdoors != null) && (!outdoors.isEmpty());
                final boolean hasBuilding = (buildings != null) && (!buildings.isEmpty());
                final boolean hasFloors = (floorIds != null) && (!floorIds.isEmpty());

                boolean isError = miError != null;
                if (!isError) {
                    // The built lists arrive as venuesL (type 1), spacesL (type 2) and floorsIdl
                    // (type 3 ids). The loadError argument is not passed on, so a failed build
                    // reaches the listener only as null lists, with the error field left null.
                    loadVenueAndBuildingLocations((venuesL, spacesL, floorsIdl, loadError) -> handleLoadedLocations(hasOutdoor, hasBuilding, hasFloors, outdoors, buildings, floorIds, venuesL, spacesL, floorsIdl));
                } else {
                    // On a loader error nothing is read from or written to the cache; only the
                    // status changes and the listener is told.
                    setStatus(MPLocationSourceStatus.UNAVAILABLE);
                    if (dbglog.isDeveloperMode()) {
                        dbglog.LogI(LOG_TAG, "onLocationsReady( updated ): status: " + getCurrentStatus() + ", miError: " + MPQuadaRixLocationSource.this.error);
                    }

                    if (resultListener != null) {
                        if (dbglog.isDeveloperMode()) {
                            dbglog.LogI(LOG_TAG, "Invoking listener (2) ");
                        }
                        resultListener.onResultReady(MPQuadaRixLocationSource.this.error);
                    }
                }
            }
        }

        private void handleLoadedLocations(final boolean hasOutdoorL,
                                           final boolean hasBuildingL,
                                           final boolean hasFloorIdsL,
                                           final List<MPLocation> outdoorsL,
                                           final List<MPLocation> buildingsL,
                                           final List<String> floorIdsL,
                                           final List<MPLocation> venuesL,
                                           final List<MPLocation> spacesL,
                                           final List<String> floorsIdl) {
            if (dbglog.isDeveloperMode()) {
                dbglog.Log(LOG_TAG, "getBuildingFloorAndVenuesAsLocations - continue(1)");
            }

            // Each list counts as present only when it is non-null and non-empty.
            final boolean hasVenuesL = (venuesL != null) && (!venuesL.isEmpty());
            final boolean hasSpacesL = (spacesL != null) && (!spacesL.isEmpty());
            final boolean hasDescrisingEntries = (floorsIdl != null) && (!floorsIdl.isEmpty());

            // The loader's added list and the type 1 locations count as additions, its updated
            // list and the type 2 locations as updates, and its deleted ids and the type 3 ids as
            // deletions.
            final boolean hasAdded = hasOutdoorL || hasVenuesL;
            final boolean hasUpdated = hasBuildingL || hasSpacesL;
            final boolean hasDeleted = hasFloorIdsL || hasDescrisingEntries;

            // True only when every one of the six lists is null or empty, meaning there is nothing
            // to apply to the cache.
            final boolean update = !(hasAdded || hasUpdated || hasDeleted);

            if (update) {
                //Just make sure that we still have our locations
                final String currentlyLoadedDataKey = QuadaRix.buildDataKey();
                // The status then depends only on whether the cache still has a non-empty list
                // under the current data key.
                List<MPLocation> locations = locationsCache.get(currentlyLoadedDataKey);

                if (locations != null && !locations.isEmpty()) {
                    setStatus(MPLocationSourceStatus.AVAILABLE);
                } else {
                    setStatus(MPLocationSourceStatus.UNAVAILABLE);
                }
            } else {
                boolean behind = false;

                // New locations are appended to the cached list for the current data key, or to a
                // fresh list that is then stored. A list already in the cache is grown in place.
                if (hasAdded) {
                    final boolean hasOutdoorsList = (outdoorsL != null);
                    final boolean hasVenuesList = (venuesL != null);
                    if (hasOutdoorsList || hasVenuesList) {
                        final String currentLoadedDataKey = QuadaRix.buildDataKey();
                        List<MPLocation> locations = locationsCache.get(currentLoadedDataKey);

                        if (locations == null) {
                            int size = 0;
                            if (hasOutdoorsList) {
                                size += outdoorsL.size();
                            }
                            if (hasVenuesList) {
                                size += venuesL.size();
                            }
                            // Sized to hold both lists; for example, 2 loader locations and 3 type
                            // 1 locations give a capacity of 5. If the total is 0, a capacity of 1
                            // is used.
                            locations = size > 0 ? new ArrayList<>(size) : new ArrayList<>(1);
                        }

                        if ((hasOutdoorsList) && (!outdoorsL.isEmpty())) {
                            locations.addAll(outdoorsL);
                        }

                        if ((hasVenuesList) && (!venuesL.isEmpty())) {
                            locations.addAll(venuesL);
                        }
                        // Stores the list only if it was newly created; a cached list has already
                        // been changed in place above.
                        if (locationsCache.get(currentLoadedDataKey) == null) {
                            locationsCache.put(currentLoadedDataKey, locations);
                        }

                        behind = true;
                    }
                }

                if (behind) {
                    //Creating a list of the new guys
                    int size = 0;
                    // Observers get a separate list holding only the new entries, not the whole
                    // cache, built from the non-empty lists in the same order they were appended.
                    if (hasOutdoorL) size += outdoorsL.size();
                    if (hasVenuesL) size += venuesL.size();
                    if (size > 0) {
                        List<MPLocation> added = new ArrayList<>(size);
                        if (hasOutdoorL) added.addAll(outdoorsL);
                        if (hasVenuesL) added.addAll(venuesL);
                        notifyLocationsAdded(added);
                    }
                }

                // mergeLocations returns true whenever either list is non-null, so observers are
                // notified even if no cached entry matched.
                if (hasUpdated && mergeLocations(buildingsL, spacesL)) {
                    //Creating a list of the updated guys
                    int size = 0;
                    if (hasBuildingL) size += buildingsL.size();
                    if (hasSpacesL) size += spacesL.size();
                    if (size > 0) {
                        List<MPLocation> updated = new ArrayList<>(size);
                        if (hasBuildingL) updated.addAll(buildingsL);
                        if (hasSpacesL) updated.addAll(spacesL);
                        notifyLocationsUpdated(updated);
                    }
                }

                List<MPLocation> removed;
                if (hasDeleted) {
                    // Type 3 ids, and the ids the loader marked as deleted, are removed from the
                    // cache. The removed locations are returned so observers can be told which
                    // objects went away.
                    removed = removeLocationsById(floorIdsL, floorsIdl);
                } else {
                    removed = null;
                }

                //Notify of deleted locations
                if (removed != null && !removed.isEmpty()) {
                    notifyLocationsDeleted(removed);
                }
                // Any non-empty change sets AVAILABLE, even if the cache for the current key ends
                // up empty.
                setStatus(MPLocationSourceStatus.AVAILABLE);
            }

            // The listener stored by loadLocations is called once per completed load, with the
            // error saved in onMPDataReady.
            if (resultListener != null) {
                if (dbglog.isDeveloperMode()) dbglog.LogI(LOG_TAG, "Invoking listener (1)");
                resultListener.onResultReady(error);
            }
        }
    };
    ///@formatter:on

    HashMap<String, List<MPLocation>> locationsCache = new HashMap<>(1);

    /**
     * Last error reported by the loader; null after a load that reported none.
     */
    MIError error;
    /**
     * Notified in reverse order of registration; addLocationsObserver keeps each observer in this
     * list only once.
     */
    List<MPLocationsObserver> observers = new ArrayList<>(1);

    List<UserRole> locations;
    /**
     * Becomes null after terminate.
     */
    private LocationLoader loader = new LocationLoader();

    /**
     * Only one load runs at a time: requestLocations starts a new thread only when this one is
     * null or has finished.
     */
    Thread loadingThread;

    MPLocationSourceStatus status = MPLocationSourceStatus.NOT_INITIALIZED;

    @Override
    public List<MPLocation> getLocations() {
        // Because update is true, a load starts only when the source is NOT_INITIALIZED. That load
        // is asynchronous, so the first call usually returns an empty list.
        requestLocations(true, null);
        final String currentLoadedDataKey = QuadaRix.buildDataKey();
        final List<MPLocation> locations = locationsCache.get(currentLoadedDataKey);
        // Returns the cached list object itself, so a later load can change its contents after it
        // has been returned.
        return locations != null ? locations : new ArrayList<>(0);
    }

    @Override
    public int getSourceId() {
        return 51966;
    }

    @Override
    public void addLocationsObserver(MPLocationsObserver locationsObserver) {
        if (locationsObserver == null) {
            return;
        }
        // Removing first keeps each observer in the list once; registering it again moves it to
        // the end, so it is notified first.
        observers.remove(locationsObserver);
        observers.add(locationsObserver);
    }

    @Override
    public void removeLocationsObserver(MPLocationsObserver locationsObserver) {
        if (locationsObserver == null) {
            return;
        }
        observers.remove(locationsObserver);
    }

    /**
     * @return Returns the status of this QuadaRix location source
     */
    @Override
    public MPLocationSourceStatus getStatus() {
        return getCurrentStatus();
    }

    @Override
    public void clearCache() {
        // Clears cached locations for every data key, then the loader's own cache; the status is
        // left as it is.
        if (locationsCache != null) {
            locationsCache.clear();
        }
        if (loader != null) {
            loader.clearCache();
        }
    }

    @Override
    public void terminate() {
        // Set before loader is dropped, so a loading thread that has not started yet returns at
        // its first terminated check.
        terminated.set(true);
        if (loader != null) {
            loader = null;
        }
    }

    /**
     * Index loops run from the last observer to the first, so an observer that removes itself
     * during its callback does not cause another observer to be skipped.
     */
    final void notifyLocationsAdded(List<MPLocation> added) {
        int size = observers.size();

        while (--size >= 0) {
            observers.get(size).onLocationsUpdated(added, this);
        }
    }

    final void notifyLocationsUpdated(List<MPLocation> updated) {
        int size = observers.size();
        while (--size >= 0) {
            observers.get(size).onLocationsUpdated(updated, this);
        }
    }

    final void notifyLocationsDeleted(List<MPLocation> deletedLocations) {
        int size = observers.size();
        while (--size >= 0) {
            observers.get(size).onLocationsDeleted(deletedLocations, this);
        }
    }

    public void updateLocations(List<MPLocation> miLocations) {
        notifyLocationsUpdated(miLocations);
    }

    final MPLocationSourceStatus getCurrentStatus() {
        synchronized (LOCK) {
            return status;
        }
    }

    /**
     * Observers are called only on a real change; setting the status it already has does nothing.
     */
    final void setStatus(MPLocationSourceStatus status) {
        final boolean notify = getCurrentStatus() != status;

        if (notify) {
            synchronized (LOCK) {
                this.status = status;
            }
            // Observers are called outside the lock, on whatever thread changed the status.
            int size = observers.size();
            while (--size >= 0) {
                observers.get(size).onStatusChanged(status, this);
            }
        }
    }

    ///@formatter:off
    final boolean requestLocations(boolean update, OnResultReadyListener listener) {
        // Returns true when a loading thread was created; false when the status or a running
        // thread means no new request is made.
        boolean ret = false;

        boolean doDataRequest = false;
        // NOT_INITIALIZED always loads; AVAILABLE or UNAVAILABLE loads only when update is false.
        // Any other status, such as INITIALISING during a load, makes no request.
        switch (getCurrentStatus()) {
            case NOT_INITIALIZED:
                doDataRequest = true;
                break;
            case UNAVAILABLE:
            case AVAILABLE:
                doDataRequest = !update;
                break;
            default:
                break;
        }

        if (doDataRequest) {
            if (loadingThread == null || !loadingThread.isAlive()) {
                // Set before the thread starts, so calls made during the load fall into the
                // default case above and start no second thread.
                setStatus(MPLocationSourceStatus.INITIALISING);

                loadingThread = AsyncExecutor.newThread(() -> loadLocations(listener));
                // When already terminated, the thread is created but not started and true is
                // returned; the status stays INITIALISING.
                if (terminated.get()) return true;
                loadingThread.start();
                ret = true;
            }
    }

        return ret;
}
///@formatter:on

    // Runs on the loading thread
    private void loadLocations(OnResultReadyListener listener) {
        if (terminated.get()) return;

        // Stored for dataReadyListener, which reads this field when the load finishes. A request
        // started with a null listener clears any earlier one.
        resultListener = listener;

        // Results come back through onMPDataReady on dataReadyListener.
        loader.load(dataReadyListener);
    }

    ///@formatter:off
    /**
     * Merges a list of locations with a base list that is backed by the respective hashmap in @code{locationsCache}.
     * @see #locationsCache
     * @return Returns @code{false} only if no changes took place. Beware that true is presumed when any of the two lists are != null
     */
    final boolean mergeLocations(List<MPLocation> locations1, List<MPLocation> locations2) {

        boolean ret = false;
        final boolean hasLocations = locations1 != null;
        final boolean hasLocationsL = locations2 != null;

        if ((hasLocations) || (hasLocationsL)) {
            { //merging the lists.
                int size = 0;
                if (hasLocations) size += locations1.size();
                if (hasLocationsL) size += locations2.size();

                final String currentLoadedDataKey = QuadaRix.buildDataKey();
                List<MPLocation> locations = locationsCache.get(currentLoadedDataKey);
                if (locations == null) {
                    locations = new ArrayList<>(size);
                }

                // Maps locationId to the new location. If both lists hold the same id, the entry
                // from the second list wins.
                HashMap<String, MPLocation> hashLookup = new HashMap<>(size);
                if (hasLocations) {
                    for (MPLocation curr : locations1) {
                        hashLookup.put(curr.locationId, curr);
                    }
                }
                if (hasLocationsL) {
                    for (MPLocation curr : locations2) {
                        hashLookup.put(curr.locationId, curr);
                    }
                }

                //Now we inject, into the main list, all updated objects
                MPLocation updatedLocation;

                // Only cached entries whose id is in the lookup are replaced, in place. New ids
                // are not added: with A and B cached and B' and C passed in, the cache becomes A
                // and B', and C is dropped.
                size = locations.size();
                while (--size >= 0) {
                    updatedLocation = hashLookup.get(locations.get(size).locationId);
                    if (updatedLocation != null) {
                        locations.set(size, updatedLocation);
                    }
                }
                // When nothing was cached for the current key, an empty list is stored, because
                // none of the new locations had a cached entry to replace.
                if (locationsCache.get(currentLoadedDataKey) == null) {
                    locationsCache.put(currentLoadedDataKey, locations);
                }

                // Set whenever at least one list was non-null, whether or not anything was
                // replaced.
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Returns null when both id lists are null or nothing is cached for the current key; otherwise
     * returns the removed locations, which may be an empty list.
     */
    final List<MPLocation> removeLocationsById(List<String> ids1, List<String> ids2) {
        List<MPLocation> removed = null;
        final boolean hasIDs = (ids1 != null);
        final boolean hasIDsL = (ids2 != null);

        if ((hasIDs) || (hasIDsL)) {
            { //farther processing

                final String currentLoadedDataKey = QuadaRix.buildDataKey();
                List<MPLocation> locations = locationsCache.get(currentLoadedDataKey);
                if (locations != null) {
                    int size = 0;
                    if (hasIDs) size += ids1.size();
                    if (hasIDsL) size += ids2.size();
                    removed = new ArrayList<MPLocation>(size);

                    String id;
                    for (MPLocation curr : locations) {
                        id = curr.locationId;

                        // Each id list is checked separately, so a location whose id appears in
                        // both lists is added to removed twice.
                        if (hasIDs && (ids1.contains(id))) {
                            removed.add(curr);
                        }
                        if (hasIDsL && (ids2.contains(id))) {
                            removed.add(curr);
                        }
                    }
                    // Removal happens after the loop because changing the cached list while
                    // iterating over it with for-each would throw ConcurrentModificationException.
                    if (!removed.isEmpty()) {
                        for (MPLocation loc :
                                removed) {
                            locations.remove(loc);
                        }
                    }
                }
            }
        }

        return removed;
    }
    ///@formatter:on

///@formatter:off
  final void loadVenueAndBuildingLocations(final OnDataSourceLocationsReadyListener listener) {
      if (dbglog.isDeveloperMode()) {
          dbglog.LogI(LOG_TAG, "getBuildingFloorAndVenuesAsLocations - START");
      }

      // Fetched before the terminated check. A terminated source returns without calling the
      // listener, so the result listener is not invoked for that load.
      final QuadaRix quadaRix = QuadaRix.peekInstance();
      if (terminated.get()) {
          if (dbglog.isDeveloperMode()) {
              dbglog.LogI(LOG_TAG, "getBuildingFloorAndVenuesAsLocations - isTerminating");
          }
          return;
      }

      // When both collections are already loaded, the locations are built at once on the calling
      // thread.
      VenueCollection venues = quadaRix.getVenuesLoaded();
      BuildingCollection buildings = quadaRix.getBuildingsLoaded();

      if (venues != null && buildings != null) {
          if (dbglog.isDeveloperMode()) {
              dbglog.LogI(LOG_TAG, "Venue and buildingcollection is fine");
          }
          buildLocations(venues, buildings, listener);
      } else {
          if (dbglog.isDeveloperMode()) {
              dbglog.LogW(LOG_TAG, "Venue or BuildingCollection missing (1) - VC : " +venues +"BC :" +buildings );
          }
          // Otherwise the build waits for the next sync. This assignment replaces any sync
          // listener already stored on the QuadaRix instance.
          final OnSyncDataReadyListener onSyncVenueAndBuildingDataReadyListener = miError -> onVenueAndBuildingDataSynced(quadaRix, listener, miError);

          if (dbglog.isDeveloperMode()) {
              dbglog.LogI(QuadaRix.logTag, "Setting onSyncVenueAndBuildingDataReadyListener: " + onSyncVenueAndBuildingDataReadyListener);
          }
          quadaRix.pendingSyncListener = onSyncVenueAndBuildingDataReadyListener;
      }
  }

    /**
     * The listener is always called exactly once: with built lists, with a generated error if a
     * collection is still missing, or with the sync error.
     */
    private void onVenueAndBuildingDataSynced(QuadaRix quadaRix, OnDataSourceLocationsReadyListener listener, MIError miError) {
        if (miError == null) {

            VenueCollection venues = quadaRix.getVenuesLoaded();
            BuildingCollection buildings = quadaRix.getBuildingsLoaded();
            if (venues != null && buildings != null) {

                if (dbglog.isDeveloperMode()) {
                    dbglog.LogW(LOG_TAG, "Venue or BuildingCollection missing (2)");
                }

                buildLocations(venues, buildings, listener);
            } else {
                // The detailed text is built only in developer mode; otherwise the error carries
                // an empty message.
                String errMsg = "";
                if (dbglog.isDeveloperMode()) {
                    final boolean missingBuildings = buildings == null;
                    final boolean missingVenues = venues == null;

                    if (missingBuildings && missingVenues) {
                        errMsg = "Missing building and venue data";
                    } else {
                        errMsg = missingBuildings ? "Missing building data" : "Missing venue data";
                    }
                }

                listener.onLocationsReady(null, null, null, new MIError(5002, errMsg));
            }
        } else {
            if (dbglog.isDeveloperMode()) {
                dbglog.LogE(LOG_TAG, miError.toString());
            }

            listener.onLocationsReady(null, null, null, miError);
        }
    }

    /**
     * Builds the location lists by the low two bits of each flags value: type 1 and type 2 become
     * MPLocation objects, type 3 becomes plain ids, and type 0 is left out.
     */
    private static void buildLocations(VenueCollection venues, BuildingCollection buildings, OnDataSourceLocationsReadyListener listener) {
        List<Venue> listVenues = venues.venues;
        List<Building> listBuildings = buildings.buildings;

        // The first pass counts entries per type to size the lists, and the counts are checked
        // again at the end in developer mode.
        int counterVenues = listVenues.size();
        int counterBuildings = listBuildings.size();

        //Estimating how many type1, 2 and 3 floorsInside we have
        int type1Floors = 0;
        int type2Floors = 0;
        int type3Floors = 0;
        int counterFloors;

        {
            Venue currVenue;
            int type;
            counterFloors = counterVenues;
            while (--counterFloors >= 0) {
                currVenue = listVenues.get(counterFloors);
                // A venue adds one entry to its type count.
                type = currVenue.flags & 0x3;

                switch (type) {
                    case 1:
                        type1Floors++;
                        break;
                    case 2:
                        type2Floors++;
                        break;
                    case 3:
                        type3Floors++;
                        break;
                }
            }

            Building currBuilding;
            counterFloors = counterBuildings;
            while (--counterFloors >= 0) {
                currBuilding = listBuildings.get(counterFloors);
                type = currBuilding.flags & 0x3;

                if (type != 0) {
                    // A building adds itself plus each of its floors; for example, a type 2
                    // building with 3 floors adds 4 to type2Floors.
                    int fCount = currBuilding.getFloors().size();
                    switch (type) {
                        case 1:
                            fCount++;
                            type1Floors += fCount;
                            break;
                        case 2:
                            fCount++;
                            type2Floors += fCount;
                            break;
                        case 3:
                            fCount++;
                            type3Floors += fCount;
                            break;
                    }
                }
            }
        }

        List<MPLocation> type1Locations = new ArrayList<>(type1Floors);
        List<MPLocation> type2Locations = new ArrayList<>(type2Floors);
        List<String> type3Locations = new ArrayList<>(type3Floors);

        // Stays null outside developer mode; the use below is guarded by the same check.
        List<String> problemCulprits = null;
        if (dbglog.isDeveloperMode()) {
            problemCulprits = new ArrayList<>();
        }

        //Going through buildings
        {
            int currType;
            Venue currVenue;
            Building currBuilding;
            counterFloors = counterBuildings;
            while (--counterFloors >= 0) {
                currBuilding = listBuildings.get(counterFloors);
                // prepare is called on every building, including type 0 ones that produce no
                // locations.
                currBuilding.prepare();
                currType = currBuilding.flags & 0x3;
                if (currType != 0) {

                    boolean inInsideAnyVenue = false;
                    int i = counterVenues;
                    // Venues are scanned from last to first, and only the first venue whose area
                    // contains the building's anchor is used.
                    while (--i >= 0) {
                        currVenue = listVenues.get(i);

                        if (currVenue.isInside(currBuilding.getAnchor())) {
                            inInsideAnyVenue = true;
                            List<Floor> floors = currBuilding.getFloors();
                            // i is reused to count down the floors; this works because the break
                            // below leaves the venue loop afterwards.
                            i = floors.size();
                            String venueName = currVenue.getName();
                            switch (currType) {
                                case 1:
                                    // The building is added before its floors, and the floors are
                                    // added in reverse list order, all using the venue's name.
                                    type1Locations.add(currBuilding.toLocation(venueName));
                                    while (--i >= 0) {
                                        type1Locations.add(floors.get(i).toLocation(venueName));
                                    }

                                    break;
                                case 2:
                                    type2Locations.add(currBuilding.toLocation(venueName));
                                    while (--i >= 0) {
                                        type2Locations.add(floors.get(i).toLocation(venueName));
                                    }
                                    break;
                                case 3:
                                    type3Locations.add(currBuilding.getId());
                                    while (--i >= 0) {
                                        type3Locations.add(floors.get(i).id);
                                    }
                                    break;
                            }

                            // Stops at the first matching venue, so a building is never added
                            // twice.
                            break;
                        }
                    }

                    // A building outside every venue produces no locations, which makes its type
                    // count larger than the built list and fails the checks below.
                    if (dbglog.isDeveloperMode() && !inInsideAnyVenue) {
                        problemCulprits.add(currBuilding.getName());
                    }
                }
            }

            // Venues are added after all buildings, so each list holds building and floor entries
            // first and venue entries last.
            counterFloors = counterVenues;
            while (--counterFloors >= 0) {
                currVenue = listVenues.get(counterFloors);
                currType = currVenue.flags & 0x3;

                switch (currType) {
                    case 1:
                        type1Locations.add(currVenue.toLocation());
                        break;
                    case 2:
                        type2Locations.add(currVenue.toLocation());
                        break;
                    case 3:
                        type3Locations.add(currVenue.getId());
                        break;
                }
            }
        }

        // Called after both passes, when every location has been built.
        venues.onLocationsBuilt();
        buildings.onLocationsBuilt();

        if (dbglog.isDeveloperMode()) {
            if (problemCulprits != null) {
                if (!problemCulprits.isEmpty()) {
                    for (String errMsg : problemCulprits) {
                        dbglog.LogE(LOG_TAG, "Error: Building \"" + errMsg + "\" is outside a venue's boundaries. Please report this error to Contoso.");
                    }
                }
            }

            ///@formatter:off
            dbglog.Assert(type1Locations.size() == type1Floors, "Check the error message(s) printed out in the console");
            // The sizes match the counts from the first pass only if every building with a type
            // was inside some venue.
            dbglog.Assert(type2Locations.size() == type2Floors, "Check the error message(s) printed out in the console");
            dbglog.Assert(type3Locations.size() == type3Floors, "Check the error message(s) printed out in the console");
            ///@formatter:on
        }

        // The three lists go to handleLoadedLocations as venuesL, spacesL and floorsIdl, so type 1
        // entries are added, type 2 entries are merged and type 3 ids are deleted from the cache.
        listener.onLocationsReady(type1Locations, type2Locations, type3Locations, null);
    }
    ///@formatter:on

    final void refreshLocations() {
        // Asks the loader to refresh using a request built from two nulls.
        LoadRequest req = LoadRequest.create(null, null);
        loader.refresh(req);
    }
}
