/*
 * Gathers the locations of every registered MPLocationSource into one id-keyed store and exposes
 * them to the native MILocationService as a single MILocationSource. The constructor, reached
 * through getInstance, builds that bridge and an internal observer only when the micommon library
 * is recorded as loaded. The observer's callbacks move work to a background thread, where they
 * cache locations, convert them to MILocation objects and forward them to the registered native
 * observers. cacheLocations gives each new location a numeric sourceIndex. queryLocations maps the
 * numeric ids returned by the native search back through idsByNumericId and locationsById.
 * cacheLocations, removeLocations and getAllLocations all lock on the instance monitor.
 */
package com.quadarix.mapssdk;

import android.text.TextUtils;
import android.util.SparseArray;

import com.quadarix.livesdk.MPQuadaRixLiveLocationSource;
import com.mapspeople.micommon.MIGroup;
import com.mapspeople.micommon.MILocation;
import com.mapspeople.micommon.MILocationService;
import com.mapspeople.micommon.MILocationSource;
import com.mapspeople.micommon.MILocationSourceStatus;
import com.mapspeople.micommon.MILocationsObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class LocationManager2 {
    static final String TAG = "aq";

    /**
     * Volatile for the double-checked locking in getInstance; the constructor also assigns it to
     * itself before it finishes.
     */
    static volatile LocationManager2 instance;
    static {
        // Runs once when the class loads, so the load attempt has already been made by the time
        // the constructor checks loadedLibraries.
        NativeLibraryLoader.loadLibrary("micommon");
    }

    /**
     * Checked between the steps of the update path and before query results are delivered, so
     * setting it drops work already in flight instead of calling observers or listeners.
     */
    final AtomicBoolean cancelled = new AtomicBoolean();
    static int idCounter = 0;

    private LocationManager2() {
        instance = this;
        nativeSearch = null;
        observers = new ArrayList<>();
        sources = new ArrayList<>();
        nativeLocationSource = null;
        internalObserver = null;
        pendingUpdate = false;
        locationsById = new HashMap<>();
        idsByNumericId = new SparseArray<>();
        locationsCache = new ArrayList<>();
        groupKeys = new SparseArray<>();
        placeKeys = new SparseArray<>();

        // If the library is not recorded as loaded, nativeSearch, nativeLocationSource and
        // internalObserver stay null and status is left null.
        if (NativeLibraryLoader.loadedLibraries != null && NativeLibraryLoader.loadedLibraries.get("micommon") != null) {
            nativeSearch = MILocationService.create();
            status = MPLocationSourceStatus.NOT_INITIALIZED;

            nativeLocationSource = new MILocationSource() {
                @Override
                public final ArrayList<MILocation> getLocations() {
                    final ArrayList<MILocation> miLocations;
                    // Before the SDK has started, the native side gets an empty list, and
                    // pendingUpdate records that it has received no data yet.
                    if (!QuadaRix.isStarted()) {
                        pendingUpdate = true;
                        miLocations = new ArrayList<>(512);
                    } else {
                        pendingUpdate = false;
                        // This first pass only sums the source sizes to presize the result, for
                        // example 300 plus 200 gives 500; 512 is used when every source is empty.
                        int initialCapacity = 0;
                        {
                            for (MPLocationSource source : sources) {
                                initialCapacity += source.getLocations().size();
                            }
                        }
                        if (initialCapacity <= 0) {
                            initialCapacity = 512;
                        }
                        miLocations = new ArrayList<>(initialCapacity);
                        for (MPLocationSource source : sources) {
                            final List<MPLocation> allLocations = source.getLocations();
                            // Each source is cached before its locations are converted, so every
                            // location has its sourceIndex registered in idsByNumericId before it
                            // reaches the native side.
                            cacheLocations(allLocations, source);
                            for (MPLocation location : allLocations) {
                                miLocations.add(location.toMILocation());
                            }
                        }
                    }
                    return miLocations;
                }

                @Override
                public final void addLocationsObserver(MILocationsObserver observer) {
                    if (observer != null) {
                        // Removing before adding keeps each observer in the list at most once and
                        // moves an observer that is added again to the end.
                        observers.remove(observer);
                        observers.add(observer);
                    }
                }

                @Override
                public final void removeLocationsObserver(MILocationsObserver observer) {
                    if (observer != null) {
                        observers.remove(observer);
                    }
                }

                @Override
                public final MILocationSourceStatus status() {
                    // Translates the aggregate status computed by recalculateStatus into the
                    // native enum, and anything not listed, UNAVAILABLE included, maps to
                    // UNAVAILABLE; sourceId below is fixed at 0.
                    switch (status) {
                        case AVAILABLE:
                            return MILocationSourceStatus.AVAILABLE;
                        case INITIALISING:
                            return MILocationSourceStatus.INITIALISING;
                        case NOT_INITIALIZED:
                            return MILocationSourceStatus.NOT_INITIALIZED;
                        default:
                            return MILocationSourceStatus.UNAVAILABLE;
                    }
                }

                @Override
                public final int sourceId() {
                    return 0;
                }
            };

            // internalObserver was set to null a few lines above, so this observer is built on
            // every construction in which the library loaded.
            if (internalObserver == null) {
                internalObserver = new MPLocationsObserver() {
                    @Override
                    public final void onLocationsUpdated(List<MPLocation> locations, MPLocationSource locationSource) {
                        if (locations == null) {
                            return;
                        }
                        if (cancelled.get()) {
                            return;
                        }
                        // A null list or a cancelled manager ends here; otherwise conversion and
                        // forwarding run on a background thread, not on the caller's thread.
                        AsyncExecutor.runInBackground(() -> applyUpdatedLocations(locations, locationSource));
                    }

                    private void applyUpdatedLocations(List locations, MPLocationSource locationSource) {
                        // Caching happens before the cancel check, so the store is updated even
                        // when forwarding to observers is skipped afterwards.
                        cacheLocations(locations, locationSource);
                        if (cancelled.get()) {
                            return;
                        }
                        final ArrayList<MILocation> updated = new ArrayList<>(locations.size());
                        for (MPLocation location : (List<MPLocation>) locations) {
                            final MILocation miLocation = location.toMILocation();
                            // Removing before adding keeps equal MILocation objects to one entry
                            // per batch, at the position of the last occurrence, relying on
                            // MILocation equality.
                            updated.remove(miLocation);
                            updated.add(miLocation);
                        }
                        if (cancelled.get()) {
                            return;
                        }
                        for (MILocationsObserver observer : observers) {
                            // Native observers receive the bridge source, not the MPLocationSource
                            // that reported the change.
                            observer.onLocationsUpdated(updated, LocationManager2.this.nativeLocationSource);
                        }
                    }

                    @Override
                    public final void onLocationsDeleted(List<MPLocation> deletedLocations, MPLocationSource locationSource) {
                        if (deletedLocations == null) {
                            return;
                        }
                        AsyncExecutor.runInBackground(() -> removeLocations(deletedLocations, locationSource));
                    }

                    private void removeLocations(List deletedLocations, MPLocationSource locationSource) {
                        // Both maps are pruned under the same monitor as cacheLocations, so a
                        // cache pass cannot interleave with a removal.
                        synchronized (LocationManager2.this) {
                            LocationManager2 manager = LocationManager2.this;
                            for (int i = 0, count = deletedLocations.size(); i < count; i++) {
                                final MPLocation location = (MPLocation) deletedLocations.get(i);
                                manager.locationsById.remove(location.getId());
                                manager.idsByNumericId.remove(location.sourceIndex);
                            }
                        }
                        // Native observers are given the deleted locations' numeric sourceIndex
                        // values, the same numeric ids that idsByNumericId maps back to string
                        // ids.
                        final ArrayList<Integer> deletedIds = new ArrayList<>(deletedLocations.size());
                        for (MPLocation location : (List<MPLocation>) deletedLocations) {
                            deletedIds.add(location.sourceIndex);
                        }
                        for (MILocationsObserver observer : observers) {
                            observer.onLocationsDeleted(deletedIds, LocationManager2.this.nativeLocationSource);
                        }
                    }

                    @Override
                    public final void onStatusChanged(MPLocationSourceStatus status, MPLocationSource locationSource) {
                        // The reported status and source are ignored, and the aggregate status is
                        // recomputed from all sources on a background thread.
                        AsyncExecutor.runInBackground(() -> recalculateStatus());
                    }

                    private void recalculateStatus() {
                        int numStatuses = sources.size();
                        int summUnavailable = 0;
                        int summInitializing = 0;
                        int summAvailable = 0;
                        int summNotInitialized = 0;
                        for (MPLocationSource source : sources) {
                            switch (source.getStatus()) {
                                case UNAVAILABLE:
                                    ++summUnavailable;
                                    break;
                                case INITIALISING:
                                    ++summInitializing;
                                    break;
                                case NOT_INITIALIZED:
                                    ++summNotInitialized;
                                    break;
                                default:
                                    ++summAvailable;
                            }
                        }
                        final MPLocationSourceStatus newStatus;
                        // Examples with three sources: all UNAVAILABLE gives UNAVAILABLE; any
                        // INITIALISING without all being INITIALISING gives INITIALISING; one
                        // NOT_INITIALIZED and two UNAVAILABLE gives UNAVAILABLE because none is
                        // available. With no sources every count equals 0, so the first test
                        // matches and the result is UNAVAILABLE.
                        if (summUnavailable == numStatuses) {
                            newStatus = MPLocationSourceStatus.UNAVAILABLE;
                        } else if (summInitializing == numStatuses) {
                            newStatus = MPLocationSourceStatus.INITIALISING;
                        } else if (summNotInitialized == numStatuses) {
                            newStatus = MPLocationSourceStatus.NOT_INITIALIZED;
                        } else if (summInitializing > 0) {
                            newStatus = MPLocationSourceStatus.INITIALISING;
                        } else if (summAvailable == 0) {
                            newStatus = MPLocationSourceStatus.UNAVAILABLE;
                        } else {
                            newStatus = MPLocationSourceStatus.AVAILABLE;
                        }
                        if (newStatus != status) {
                            status = newStatus;
                        }
                    }
                };

            }
        }
    }

    /**
     * Empties every id map, the group and place keys and the locations cache, then asks each
     * source to drop its own cache.
     */
    final void reset() {
        locationsById.clear();
        idsByNumericId.clear();
        groupKeys.clear();
        placeKeys.clear();
        locationsCache.clear();

        for (MPLocationSource source : sources) {
            source.clearCache();
        }
    }

    static LocationManager2 getInstance() {
        if (LocationManager2.instance == null) {
            synchronized (LocationManager2.class) {
                if (LocationManager2.instance == null) {
                    LocationManager2.instance = new LocationManager2();
                }
            }
        }
        return LocationManager2.instance;
    }

    // Holds references to all the locations retrieved from the location sources.
    HashMap<String, MPLocation> locationsById;

    /**
     * Maps the numeric sourceIndex assigned in cacheLocations back to the location's string id;
     * queryLocations and removeLocations depend on it.
     */
    SparseArray<String> idsByNumericId;
    MILocationService nativeSearch;

    List<MILocationsObserver> observers;

    List<MPLocationSource> sources;
    MILocationSource nativeLocationSource;

    ArrayList<MIGroup> groups;

    MPLocationsObserver observer;

    final synchronized void cacheLocations(List<MPLocation> locations, MPLocationSource source) {
        // The source id becomes the priority of any location stored here for the first time.
        final int priority = source.getSourceId();
        for (int i = 0, end = locations.size(); i < end; ++i) {
            final MPLocation location = locations.get(i);
            // put returns null only for an id not stored before, so sourceIndex and priority are
            // assigned once per id; a repeated id replaces the stored object and re-registers
            // whatever sourceIndex that object already carries.
            if (locationsById.put(location.getId(), location) == null) {
                location.sourceIndex = IdGenerator.next();
                location.priority = priority;
            }
            idsByNumericId.put(location.sourceIndex, location.getId());
        }
    }

    /**
     * Set when the bridge was asked for locations before the SDK started, and cleared on the next
     * pull made after start.
     */
    boolean pendingUpdate;

    List<MPLocation> locationsCache;
    MPLocationsObserver internalObserver;
    MPLocationSourceStatus status;

    MPLocationSource defaultSource;

    /**
     * Both arrays are emptied by reset; groupKeys is also searched by findIndexById.
     */
    SparseArray<String> groupKeys;
    SparseArray<String> placeKeys;

    /**
     * Returns -1 when no entry holds id, and because the scan runs backwards, the highest matching
     * position wins when a value appears more than once.
     */
    final int findIndexById(String id) {
        // Scans from the end; the returned value is an array position in groupKeys, not a key.
        for (int i = groupKeys.size(); --i >= 0; ) {
            final String v = groupKeys.valueAt(i);
            if (v != null && v.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each AVAILABLE MPQuadaRixLocationSource is offered the request, scanning from the last
     * source; if none accepts it, no sources exist or showResultDeviation is false, the listener
     * is called at once with null.
     */
    final void fetchLocations(boolean showResultDeviation, OnResultReadyListener resultReadyListener) {
        boolean result = false;
        if (hasSources() && showResultDeviation)
        {
            for (int i = sources.size(); --i >= 0;) {
                MPLocationSource source = sources.get(i);
                switch(source.getStatus()) {
                    case AVAILABLE:
                        if (source instanceof MPQuadaRixLocationSource) {
                            if (((MPQuadaRixLocationSource) source).requestLocations(false, resultReadyListener)) {
                                result = true;
                            }
                        }
                    // AVAILABLE falls through into default, which only breaks, so sources in any
                    // other status are skipped.
                    default:
                        break;
                }
            }
        }
        if (!result) {
            resultReadyListener.onResultReady(null);
        }
    }

    final boolean hasSources() {
        return !sources.isEmpty();
    }

    final MPLocationSource getLiveSource() {
        // Created lazily on the first call and reused afterwards; it is not added to sources here.
        if ( defaultSource == null ) {
            defaultSource = new MPQuadaRixLiveLocationSource();
        }
        return defaultSource;
    }

    final void clearCacheFor( String id ) {
        if (id == null) return;
        MPLocation location;
        for (int i = sources.size(); --i >= 0; ) {
            final List<MPLocation> locations = sources.get(i).getLocations();
            for (int j = locations.size(); --j >= 0; ) {
                location = locations.get(j);
                // Each location is detached from its view; its geometry is reset; its cached
                // MILocation, point, LatLng, icon info, tag and pending title are dropped; its
                // state, held and pending flags are zeroed; and dirtyFlags gains 0xe.
                location.detachView();
                location.geometry.reset();
                location.cachedMiLocation = null;
                location.cachedPoint = null;
                location.cachedLatLng = null;
                location.dirtyFlags |= 0xe;
                location.iconInfo = null;
                location.tag = null;
                location.stateFlags = 0;
                location.heldFlags = 0;
                location.pendingFlags = 0;
                location.pendingTitle = null;
            }
        }
    }

    final List<MPLocation> queryLocations(MPQuery query, MPFilter filter) {
        Preconditions.checkNotOnMainThread(); // Must not be invoked on the UI thread.
        final HashMap<String, MPLocation> locationsById = this.locationsById;
        final SparseArray<String> idsByNumericId = this.idsByNumericId;
        final ArrayList<Integer> queryResultSet = nativeSearch.getLocations(query.miQuery, filter.miFilter);
        final List<MPLocation> locations = new ArrayList<>(queryResultSet.size());
        // Numeric ids from the native search that have no mapping are dropped without a log entry,
        // while ids that map to a location missing from the store are logged as errors and also
        // dropped.
        for (Integer i : queryResultSet) {
            final String id = idsByNumericId.get(i);
            if (id != null) {
                MPLocation location = locationsById.get(id);
                if (location != null) {
                    locations.add(location);
                } else {
                    dbglog.LogE(TAG, "SHOULDN'T REFER TO LOCATION ID " + id + " THAT ARE NOT IN STORE");
                }
            }
        }
        return locations;
    }

    final MPLocation getLocationById(String id) {
        // Both null and empty ids return null without a map lookup.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        return locationsById.get(id);
    }

    /**
     * Returns the shared locationsCache list itself, refilled on every call, so a list obtained
     * earlier changes after the next call or after reset.
     */
    final synchronized List<MPLocation> getAllLocations() {
        locationsCache.clear();
        for (MPLocationSource loc : sources) {
            locationsCache.addAll(loc.getLocations());
        }
        return locationsCache;
    }

    final void queryLocationsAsync(MPQuery query, MPFilter filter, final OnLocationsReadyListener listener) {
        // The calling thread is recorded before the background hop, so results go back to the main
        // thread only when the request came from it and to a worker thread otherwise.
        final boolean onMainThread = AsyncExecutor.isOnMainThread();
        // A null query or filter is replaced with a new default instance, so queryLocations always
        // receives non-null arguments.
        final MPQuery q = query == null ? new MPQuery() : query;
        final MPFilter f = filter == null ? new MPFilter() : filter;
        AsyncExecutor.runInBackground(() -> deliverQueryResult(listener, q, f, onMainThread));
    }

    private void deliverQueryResult(OnLocationsReadyListener listener, MPQuery q, MPFilter f, boolean onMainThread) {
        if (listener != null) {
            final List<MPLocation> locations = queryLocations( q, f );
            // If the manager is cancelled after the search, the result is discarded and the
            // listener is never called.
            if (cancelled.get()) {
                return;
            }
            if (onMainThread) {
                AsyncExecutor.runOnMainThread(() -> deliverResultOnMain(listener, locations));
            } else {
                AsyncExecutor.runOnWorkerThread(() -> deliverResult(listener, locations));
            }
        }
    }
    private static void deliverResultOnMain(OnLocationsReadyListener listener, List locations) {
        listener.onLocationsReady( locations, null );
    }
    private static void deliverResult(OnLocationsReadyListener listener, List locations) {
        listener.onLocationsReady( locations, null );
    }

    /**
     * Stores the roles in the source's locations field and calls refreshLocations; nothing happens
     * when the QuadaRix location source is not an MPQuadaRixLocationSource.
     */
    static void setUserRoles(List<UserRole> roles) {
        MPLocationSource source = QuadaRix.getQuadaRixLocationSource();
        if ( source instanceof MPQuadaRixLocationSource ) {
            ((MPQuadaRixLocationSource)source).locations = roles;
            ((MPQuadaRixLocationSource)source).refreshLocations();
        }
    }
}
