/*
 * Collects search-filter settings through a chained Builder and converts them into an MIFilter
 * stored in miFilter, the form the micommon layer uses. The Builder's category and parent setters
 * turn string ids into integer indexes through the LocationManager2 singleton when the setter
 * runs, so the result depends on what that manager holds at that moment. Both constructors supply
 * every MIFilter argument. Unset lists become empty, unset bounds and geometry become zero-size
 * boxes at (0, 0), and the floor range comes from an explicit range, then a single floor index,
 * then an unbounded range. resolveFloorRange also writes floorRange back, so floorIndex must be
 * assigned before it is called.
 */
package com.quadarix.mapssdk;

import android.text.TextUtils;

import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MICoordinateBounds;
import com.mapspeople.micommon.MIFilter;
import com.mapspeople.micommon.MIFloatRange;
import com.mapspeople.micommon.MIGeometry;

import java.util.ArrayList;
import java.util.List;

/**
 * The MPFilter is used to filter the returned {@link MPLocation <MPLocation>} objects from a search operation or other
 * SDK operation that uses the MPFilter.
 */
@SuppressWarnings("ALL")
public class MPFilter {

        static final String logTag = "MPFilter";

        public static final int DEFAULT_DEPTH = 1;
        public static final boolean DEFAULT_IGNORE_SEARCHABLE_STATUS = false;
        public static final boolean DEFAULT_IGNORE_ACTIVE_TO_FROM_STATUS = false;

        public static final int DEFAULT_TAKE = 0;
        public static final int DEFAULT_SKIP = 0;

        /**
         * Built once by a constructor from the fields below; no code in this class copies later
         * changes to those fields into it.
         */
        MIFilter miFilter;

        int take = 0;
        int skip = 0;
        /**
         * null means no category filter was set; both null and an empty array reach MIFilter as an
         * empty list.
         */
        int[] categoryIds = null;
        MapExtend mapExtend;
        Geometry geometry;
        /**
         * Same null and empty handling as categoryIds; entries are location sourceIndex values,
         * not ids.
         */
        int[] parentIds;
        MPFloatRange floorRange;
        /**
         * Integer.MAX_VALUE marks that no single floor was chosen; resolveFloorRange checks for
         * it.
         */
        int floorIndex = Integer.MAX_VALUE;

        /**
         * MPFilter() leaves this at 0 and passes DEFAULT_DEPTH to MIFilter instead of reading this
         * field.
         */
        int depth;
        boolean ignoreSearchableStatus = DEFAULT_IGNORE_SEARCHABLE_STATUS;

        @SuppressWarnings("unused")
        boolean ignoreActiveToFromStatus = DEFAULT_IGNORE_ACTIVE_TO_FROM_STATUS;

        /**
         * Field initializers have run, so floorIndex is Integer.MAX_VALUE here. Both floor ranges
         * therefore resolve to the unbounded range. Empty
         * lists and zero-size bounds at (0, 0) are the same fallbacks MPFilter(Builder) uses for
         * unset fields.
         */
        MPFilter() {
            // The two floor-range arguments come from separate resolveFloorRange calls, and each
            // call builds its own MIFloatRange.
            miFilter = new MIFilter(
                    new ArrayList<>(0),
                    defaultBounds(),
                    defaultGeometry(),
                    new ArrayList<>(0),
                    0,
                    0,
                    resolveFloorRange(null),
                    resolveFloorRange(null),
                    DEFAULT_DEPTH,
                    DEFAULT_IGNORE_SEARCHABLE_STATUS,
                    DEFAULT_IGNORE_ACTIVE_TO_FROM_STATUS
            );
        }

        /**
         * A center point plus a bounding box. MPFilter(Builder) calls bounds.toCoordinateBounds()
         * on it, so bounds must be non-null whenever a Geometry is given to a builder.
         */
        @SuppressWarnings("unused")
        public class Geometry {
            double latitude;
            double longitude;
            MapExtend bounds;

            public Geometry(double latitude, double longitude, MapExtend bounds) {
                this.latitude = latitude;
                this.longitude = longitude;
                this.bounds = bounds;
            }

            @SuppressWarnings("WeakerAccess")
            public double getLatitude() {
                return latitude;
            }

            @SuppressWarnings("WeakerAccess")
            public double getLongitude() {
                return longitude;
            }

            @SuppressWarnings("WeakerAccess")
            public MapExtend getBounds() {
                return bounds;
            }
        }

        /**
         * Each setter returns this for chaining. build() copies the current values into a new
         * MPFilter, so one Builder can produce several filters.
         */
        @SuppressWarnings("unused")
        public static class Builder {

            int take = 0;
            int skip = 0;
            int[] categoryIds;
            MapExtend mapExtend;
            Geometry geometry;
            int[] parentIds;
            MPFloatRange floorRange;
            /**
             * MPFilter(Builder) falls back to this when floorIndex is still Integer.MAX_VALUE; no
             * setter here changes it.
             */
            int defaultFloorIndex = Integer.MAX_VALUE;
            int floorIndex = Integer.MAX_VALUE;

            int depth = DEFAULT_DEPTH;
            boolean ignoreSearchableStatus = DEFAULT_IGNORE_SEARCHABLE_STATUS;

            @SuppressWarnings("unused")
            boolean ignoreActiveToFromStatus = DEFAULT_IGNORE_ACTIVE_TO_FROM_STATUS;

            @SuppressWarnings("unused")
            public Builder setTake(int take) {
                this.take = take;
                return this;
            }

            @SuppressWarnings("WeakerAccess")
            public Builder setSkip(int skip) {
                this.skip = skip;
                return this;
            }

            /**
             * Maps each non-empty id to its index from findIndexById in input order, dropping ids
             * that return -1. A null list gives null, meaning no filter, and a list where nothing
             * resolves gives an empty array. For example, ["a", "", "b"] where only "b" resolves
             * to 7 yields {7}.
             */
            @SuppressWarnings("WeakerAccess")
            public Builder setCategories(List<String> categories) {
                if (categories != null) {
                    LocationManager2 locationManager = LocationManager2.getInstance();
                    List<Integer> catIntegers = new ArrayList<>();

                    for (String catId : categories) {
                        if(!TextUtils.isEmpty(catId)) {
                            int index = locationManager.findIndexById(catId);
                            if (index != -1) {
                                catIntegers.add(index);
                            }
                        }
                    }
                    int count = catIntegers.size();
                    if (count > 0)  {
                        this.categoryIds = new int[count];
                        for (int i = 0; i < count; ++i ) {
                            categoryIds[i] = catIntegers.get(i);
                        }
                    } else {
                        this.categoryIds = new int[0];
                    }
                } else {
                    this.categoryIds = null;
                }
                return this;
            }

            /**
             * Resolves each non-empty id through getLocationById and keeps that location's
             * sourceIndex unless it is -1. A null list gives null, and a list with nothing
             * resolvable gives an empty array.
             */
            @SuppressWarnings("WeakerAccess")
            public Builder setParents(List<String> parentIds) {
                if (parentIds != null) {
                    LocationManager2 locationManager = LocationManager2.getInstance();
                    List<Integer> parIntegers = new ArrayList<>();
                    for (String parId : parentIds) {
                        if (!TextUtils.isEmpty(parId)) {
                            MPLocation mpLoc = locationManager.getLocationById(parId);
                            if (mpLoc != null) {
                                int index = mpLoc.sourceIndex;
                                if (index != -1) {
                                    parIntegers.add(index);
                                }
                            } else {
                                this.parentIds = null;
                            }
                        }
                    }

                    // This assignment replaces anything the loop wrote to parentIds, so an id with
                    // no location only means that id is skipped.
                    int count = parIntegers.size();
                    if (count > 0) {
                        this.parentIds = new int[count];
                        for (int i = 0; i < count; ++i) {
                            this.parentIds[i] = parIntegers.get(i);
                        }
                    } else {
                        this.parentIds = new int[0];
                    }
                } else {
                    this.parentIds = null;
                }
                return this;
            }

            @SuppressWarnings("WeakerAccess")
            public Builder setMapExtend(MapExtend bounds) {
                this.mapExtend = bounds;
                return this;
            }

            @SuppressWarnings("WeakerAccess")
            public Builder setGeometry(Geometry geometry) {
                this.geometry = geometry;
                return this;
            }

            /**
             * Any value other than Integer.MAX_VALUE limits the filter to that one floor while
             * builder.floorRange is null; for example, 2 becomes the range 2 to 2.
             */
            @SuppressWarnings("unused")
            public Builder setFloorIndex(int index) {
                this.floorIndex = index;
                return this;
            }

            @SuppressWarnings("WeakerAccess")
            public Builder setDepth(int depth) {
                this.depth = depth;
                return this;
            }

            @Deprecated
            @SuppressWarnings("unused")
            /*
             * Deprecated, renamed to setIgnoreLocationSearchableStatus
             */
            public Builder setIgnoreSearchableStatus(boolean ignore) {
                this.ignoreSearchableStatus = ignore;
                return this;
            }

            /**
             * Writes the same field as the deprecated setIgnoreSearchableStatus, so whichever of
             * the two is called last wins.
             */
            public Builder setIgnoreLocationSearchableStatus(boolean ignore) {
                this.ignoreSearchableStatus = ignore;
                return this;
            }

            @SuppressWarnings("unused")
            public Builder setIgnoreLocationActiveStatus(boolean ignore) {
                this.ignoreActiveToFromStatus = ignore;
                return this;
            }

            @SuppressWarnings("unused")
            public MPFilter build() {
                dbglog.isDeveloperMode();
                return new MPFilter(this);
            }
        }

        /**
         * Copies the builder's values and settles floorIndex before building the MIFilter, because
         * resolveFloorRange reads this.floorIndex.
         */
        MPFilter(Builder builder) {
            this.take = builder.take;
            this.skip = builder.skip;
            this.categoryIds = builder.categoryIds;
            this.mapExtend = builder.mapExtend;
            this.geometry = builder.geometry;
            this.parentIds = builder.parentIds;
            this.floorRange = builder.floorRange;
            this.depth = builder.depth;
            this.ignoreSearchableStatus = builder.ignoreSearchableStatus;
            this.ignoreActiveToFromStatus = builder.ignoreActiveToFromStatus;
            // An explicitly set floorIndex wins; otherwise defaultFloorIndex is used.
            this.floorIndex = builder.floorIndex != Integer.MAX_VALUE ? builder.floorIndex : builder.defaultFloorIndex;

            // Each unset member gets the same fallback the no-arg constructor uses, so MIFilter is
            // not handed null for an unset list, bounds, geometry or floor range.
            miFilter = new MIFilter(
                    this.categoryIds != null ? toIntegerList(this.categoryIds) : new ArrayList<>(0),
                    this.mapExtend != null ? this.mapExtend.toCoordinateBounds() : defaultBounds(),
                    this.geometry != null ? new MIGeometry(new MICoordinate(this.geometry.latitude, this.geometry.longitude), this.geometry.bounds.toCoordinateBounds()) : defaultGeometry(),
                    this.parentIds != null ? toIntegerList(this.parentIds) : new ArrayList<>(0),
                    this.take,
                    this.skip,
                    resolveFloorRange(this.floorRange),
                    resolveFloorRange(this.floorRange),
                    this.depth,
                    this.ignoreSearchableStatus,
                    this.ignoreActiveToFromStatus
            );
        }

    /**
     * A zero-size box with both corners at (0, 0), used wherever no bounds were given.
     */
    private static MICoordinateBounds defaultBounds() {
        return new MICoordinateBounds(originCoordinate(), originCoordinate());
    }

    /**
     * The point (0, 0) with the zero-size box, used wherever no geometry was given.
     */
    private static MIGeometry defaultGeometry() {
        return new MIGeometry(originCoordinate(), defaultBounds());
    }

    private static MICoordinate originCoordinate() {
        return new MICoordinate(0, 0);
    }

    /**
     * Boxes the ints into a new list, keeping their order; null gives an empty list rather than
     * null.
     */
    private static ArrayList<Integer> toIntegerList(int[] array) {

        if(array != null) {
            int count = array.length;
            ArrayList<Integer> ret = new ArrayList<Integer>(count);

            for (int i = 0; i < count; ++i) {
                ret.add(array[i]);
            }

            return ret;
        } else {
            return new ArrayList<Integer>(0);
        }
    }

    /**
     * Chooses the range in priority order: the given MPFloatRange, then floorIndex as a one-floor
     * range, then -Float.MAX_VALUE to Float.MAX_VALUE. It also stores the matching MPFloatRange in
     * floorRange, so floorRange is never null afterwards. For example, fr null and floorIndex 3
     * give 3 to 3 in both forms.
     */
    private MIFloatRange resolveFloorRange(MPFloatRange fr) {

        MIFloatRange miFloor;

        if (fr != null) {
            miFloor = fr.toMIFloatRange();
            this.floorRange = fr;
        } else {
            if (this.floorIndex != Integer.MAX_VALUE) {
                miFloor = new MIFloatRange(this.floorIndex, this.floorIndex);
                this.floorRange = new MPFloatRange(this.floorIndex, this.floorIndex);
            } else {
                // The lower end negates MAX_VALUE because Float.MIN_VALUE is the smallest positive
                // float, not the most negative one; this range covers every finite floor value.
                miFloor = new MIFloatRange(-Float.MAX_VALUE, Float.MAX_VALUE);
                this.floorRange = new MPFloatRange(-Float.MAX_VALUE, Float.MAX_VALUE);
            }
        }

        return miFloor;
    }
}
