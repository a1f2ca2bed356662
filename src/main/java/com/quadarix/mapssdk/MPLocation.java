/*
 * Models one map location. A Builder collects an id, a geometry and named properties into a
 * Location, and the MPLocation constructors run applyProperties. That step normalizes the
 * properties in place and folds what they imply into the int field flags: location type, numeric
 * floor, being inside a building, display-rule traits and a "building" category. The point,
 * LatLng, geometry area and the MILocation built for the search layer are computed lazily and
 * cached, each behind a dirtyFlags bit that starts set and that setPosition2 sets again. Display
 * requests made before a LocationView is attached are recorded in pendingFlags and heldFlags and
 * replayed by attachView, and live updates are kept per domain type, with a newer "position"
 * update moving the location.
 */
package com.quadarix.mapssdk;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.quadarix.livesdk.LiveUpdate;
import com.mapspeople.micommon.MIBaseType;
import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MICoordinateBounds;
import com.mapspeople.micommon.MIGeometry;
import com.mapspeople.micommon.MILocation;
import com.mapspeople.micommon.MILocationStatus;
import com.mapspeople.micommon.MITextProperty;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every constructor shown applies the Location's properties, so properties is set once
 * construction returns; the getters below read it without null checks.
 */
public class MPLocation {

    static final String logTag = "MPLocation";

    /**
     * Fixes which text entries toMILocation emits and in what order: the name, then the external
     * id, then one entry per field. A name listed here without a matching case in that switch is
     * only logged in developer mode.
     */
    private static final String[] textPropertyNames = { "name", "externalId", "fields" };
    private static final String[] emptyStrings = new String[0];

    // Location properties cache - 'propertyData' is only used temporarily when applying properties
    PropertyData properties;

    /**
     * Same object as location.geometry after construction; setPosition2 replaces only this field,
     * so the two can differ after a position change.
     */
    Geometry geometry;
    /**
     * Bit set derived by applyProperties: 0x1 display rule present, 0x6 rule has an image size,
     * 0x10 rule label empty, 0x20 numeric floor, 0x40 not inside a building, 0x80 has category
     * "building", plus one location-type bit from 0x100 (poi) to 0x4000 (asset). Bits are only
     * ever ORed in, never cleared.
     */
    @PropertyFlags int flags;
    /**
     * Runtime state bits changed through addStateFlags and clearStateFlags; bit 4 tracks the
     * highlight set by setHighlighted whether or not a view exists.
     */
    @RuntimeStatusFlags int stateFlags = 0;
    /**
     * Cache-invalidation bits: 1 geometry area, 2 cached point, 4 cached LatLng, 8 cached
     * MILocation. Starting at 15 sets all four, so the first call to each getter computes its
     * value; updateDisplayRule can also add 0x10.
     */
    @SetupFlags int dirtyFlags = 15;
    /**
     * Index of this location in its source; the no-argument constructor sets -1, and toMILocation
     * treats -1 as "not found" when it picks a parent index from the building or venue location.
     */
    int sourceIndex;
    // Id of the source that delivered this location (set by LocationManager2)
    int priority;
    // Map view this location is shown on, if any
    MapControl mapView;
    /**
     * Integer floor: Integer.MAX_VALUE from the no-argument constructor, 0 when no building is
     * set, or the parsed floor property when it is numeric and a building is set.
     */
    int floor;

    // Private cache
    int animationDuration;
    // Lazily updated from the geometry (and anchor / floor)
    Point cachedPoint;
    /**
     * Filled by updateCachedGeometry2 and read through getLatLng, which refreshes it while dirty
     * bit 4 is set; cachedPoint works the same way with bit 2.
     */
    LatLng cachedLatLng;

    // Pending title changed
    String pendingTitle;

    /**
     * Valid only while dirty bit 1 is clear; getGeometryArea recomputes it otherwise.
     */
    private float geometryArea;

    /**
     * Result of the last toMILocation build, reused until dirty bit 8 is set again.
     */
    MILocation cachedMiLocation;

    // VV Utility / UI VV
    String locationId;
    /**
     * Source record holding the id, geometry and PropertyData the constructors read; a Builder
     * made from this instance works on this same Location object.
     */
    Location location;
    /**
     * Attached map view or null; the display setters either forward to it or record a pending
     * request when it is null.
     */
    LocationView view;
    MPIconInfo iconInfo;
    // Holder for whatever data a developer wants to associate to this Object instance
    Object tag;

    private PropertyData propertyData; // Used temporarily during applyProperties
    private boolean applyingProperties; // Whether an existing object is being updated

    /**
     * Type recorded by the previous applyProperties, which updateType compares against on an
     * update.
     */
    private String cachedType;
    /**
     * Opacity on the 0 to 100 scale, kept by setAlpha while no view is attached; attachView passes
     * it on when pending bit 4 is set.
     */
    private byte alpha;
    /**
     * Category names copied from the properties map by updateCategories, which then drops the map;
     * the order follows HashMap iteration, not the order the categories were given in.
     */
    String[] categoryKeys;
    int sortOrder;
    /**
     * Bit 1 is set whenever the position changes, by setPosition2 or by a Builder made from an
     * existing location.
     */
    int extraFlags;

    // Changes requested before a view is attached, applied by attachView()
    int pendingFlags;
    /**
     * Requested values for pending changes: bit 1 visible, bit 2 info window shown, bit 4
     * highlighted. A value counts only while its matching pendingFlags bit (2, 0x10 or 8) is set.
     */
    int heldFlags;

    // Cache to avoid invoking System.currentTimeMillis() conversions for every check (see toMILocation())
    static long cachedTimeMillis;
    /**
     * Epoch seconds for cachedTimeMillis, e.g. 1999 ms gives 1 s; both fields are static and
     * shared by every instance.
     */
    static long cachedEpochSeconds;

    /**
     * Latest LiveUpdate per domain type, keyed case-sensitively as received; getLiveUpdates
     * returns this map itself, so callers see and can change the stored entries.
     */
    HashMap<String, LiveUpdate> liveUpdates = new HashMap<>();

    /**
     * Collects id, geometry, properties, icon and tag for an MPLocation. A Builder created from an
     * id starts a fresh Location with locationType "poi"; one created from an existing MPLocation
     * edits that location's own Location object and also tracks position changes, so build() can
     * carry an animation request over.
     */
    @SuppressWarnings({ "WeakerAccess", "unused" })
    public static final class Builder {
        static final String logTag = "Builder";
        // VV Utility VV
        boolean building; // True when this builder was created from an existing MPLocation
        // Set only by the copying constructor; the building constructor reads its categoryKeys
        // when the new properties yield none.
        MPLocation source;
        Location location;
        Object tag;

        LocationView view;
        MPIconInfo iconInfo;
        // Holds the source's sourceIndex, which the building constructor restores into the new
        // instance.
        int priority;
        int sortOrder;
        int extraFlags;

        // Change bits moved into the built location's pendingFlags: 0x40 position changed, 0x20 an
        // animation duration is set. Only a Builder made from an existing location sets them.
        int builderFlags = 0;
        // Copied into the built location's heldFlags by the building constructor.
        int pendingFlags = 0;

        // Milliseconds for an animated move, meaningful only while builderFlags bit 0x20 is set.
        int animationDuration;


        // An empty or null id is replaced by a generated one. Setting locationType "poi" also
        // creates the PropertyData, so build() finds properties set even if no other setter runs.
        public Builder(String id) {
            this();
            location.id = TextUtils.isEmpty(id) ? Utils.generateId() : id;
            setProperty2("locationType", "poi");
        }

        // Gives each id-based Builder its own empty Location.
        private Builder() { location = new Location(); }

        // Reads the source's fields by reference: location is the source's Location, so property
        // and geometry setters change that object before build() runs. The icon info and view are
        // taken as they are, and either may be null.
        public Builder(MPLocation source) {
            building = true;
            this.source = source;
            // Utility
            location = source.location;
            priority = source.sourceIndex;
            sortOrder = source.sortOrder;
            tag = source.tag;

            iconInfo = source.iconInfo; // Can be null

            view = source.view; // May or may not be attached
            extraFlags = source.extraFlags;
        }

        // Copies the latitude and longitude into a new Point, so later changes to the caller's
        // Point do not reach this Builder; setPositionReal then records an immediate move.
        public final Builder setPosition(Point pos) {
            dbglog.isDeveloperMode();
            if (building) {
                location.geometry = new Point(pos.getLat(), pos.getLng());
            } else {
                location.geometry = new Point(pos.getLat(), pos.getLng());
            }
            setPositionReal();
            return this;
        }

        // A negative duration fails Preconditions.check; 0 records an immediate move and any
        // positive value an animated one (see setDuration).
        public final Builder setPosition(Point pos, int durationMS) {
            Preconditions.check(durationMS >= 0, " Error: durationMs can't be negative");
            dbglog.isDeveloperMode();
            if (building) {
                location.geometry = new Point(pos.getLat(), pos.getLng());
            } else {
                location.geometry = new Point(pos.getLat(), pos.getLng());
            }
            setDuration(durationMS);
            return this;
        }

        // Only a Builder made from an existing location records the change. Example: durationMS
        // 300 sets builderFlags to 0x60 and animationDuration to 300, while durationMS 0 sets bit
        // 0x40 and animationDuration 0.
        private void setDuration(int durationMS) {
            if (building) {
                extraFlags |= 1;
                builderFlags |= 0x40;
                if (durationMS > 0) {
                    animationDuration = durationMS;
                    builderFlags |= 0x20;
                } else {
                    animationDuration = 0;
                }
            }
        }

        // Same as setPosition(Point), but reads latitude and longitude from a Google Maps LatLng.
        public final Builder setPosition(LatLng pos) {
            dbglog.isDeveloperMode();
            if (building) {
                location.geometry = new Point(pos.latitude, pos.longitude);
            } else {
                location.geometry = new Point(pos.latitude, pos.longitude);
            }
            setPositionReal();
            return this;
        }

        // Marks the geometry as changed without an animation duration
        private void setPositionReal() {
            // Clears any duration set by an earlier call: setPosition(p, 300) followed by
            // setPosition(q) leaves builderFlags at 0x40 and animationDuration at 0, an immediate
            // move.
            if (building) {
                extraFlags |= 1;
                builderFlags |= 0x40;
                if ((builderFlags & 0x20) != 0) {
                    animationDuration = 0;
                    builderFlags &= ~0x20;
                }
            }
        }

        // LatLng form of the animated move, with the same duration rules as setPosition(Point,
        // int).
        public final Builder setPosition(LatLng pos, int durationMS) {
            Preconditions.check(durationMS >= 0, " Error: durationMs can't be negative");
            dbglog.isDeveloperMode();
            if (building) {
                location.geometry = new Point(pos.latitude, pos.longitude);
            } else {
                location.geometry = new Point(pos.latitude, pos.longitude);
            }
            setDuration(durationMS);
            return this;
        }

        public final Builder setPosition(double lat, double lng) {
            dbglog.isDeveloperMode();
            if (building) {
                location.geometry = new Point(lat, lng);
            } else {
                location.geometry = new Point(lat, lng);
            }
            setPositionReal();
            return this;
        }

        // Raw-coordinate form of the animated move; the Point is built latitude first.
        public final Builder setPosition(double lat, double lng, int durationMs) {
            Preconditions.check(durationMs >= 0, " Error: durationMs can't be negative");
            dbglog.isDeveloperMode();
            if (building) {
                location.geometry = new Point(lat, lng);
            } else {
                location.geometry = new Point(lat, lng);
            }
            setDuration(durationMs);
            return this;
        }

        // Replaces any earlier geometry with a copy of the point and counts as an immediate move,
        // not an animated one.
        public final Builder setGeometry(Point pos) {
            dbglog.isDeveloperMode();
            location.geometry = new Point(pos.getLat(), pos.getLng());
            setPositionReal();
            return this;
        }

        // Stores the polygon object itself, not a copy, and counts as an immediate move; the
        // position of a polygon location then comes from its anchor or from the polygon (see
        // updatePolygonGeometry).
        public final Builder setGeometry(PolygonGeometry geometry) {
            dbglog.isDeveloperMode();
            location.geometry = geometry;
            setPositionReal();
            return this;
        }

        // Only the seven listed types are kept; any other value fails a check in developer mode
        // and is stored as "poi". locationType must not be null, since switching on a null String
        // throws NullPointerException.
        public final Builder setLocationType(String locationType) {
            switch (locationType) {
                case "building":
                case "poi":
                case "area":
                case "room":
                case "asset":
                case "floor":
                case "venue":
                    setProperty2("locationType", locationType);
                    break;
                default:
                    if (dbglog.isDeveloperMode()) {
                        Preconditions.check(false, "Unknown locationType: " + locationType);
                    }
                    setProperty2("locationType", "poi");
                    break;
            }
            return this;
        }

        // Stored through setProperty2, where a null name becomes an empty string outside developer
        // mode but stays null in developer mode.
        public final Builder setName(String name) {
            if (dbglog.isDeveloperMode()) {
                propertyFlagFor("name");
            }
            setProperty2("name", name);
            return this;
        }

        // An empty array is stored as null (see setProperty2), so getAliases returns null rather
        // than an empty array.
        public final Builder setAliases(String[] aliases) {
            if (dbglog.isDeveloperMode()) {
                propertyFlagFor("aliases");
            }
            setProperty2("aliases", aliases);
            return this;
        }

        // Categories become the keys of a map with empty values, so duplicate names collapse into
        // one and their order is lost. An empty list ends up stored as null, and a null list
        // throws in the loop.
        public final Builder setCategories(List<String> categories) {
            if (dbglog.isDeveloperMode()) {
                propertyFlagFor("categories");
            }
            HashMap<String, String> dataMap = new HashMap<>(4);
            for (String key : categories) {
                dataMap.put(key, "");
            }
            setProperty2("categories", dataMap);
            return this;
        }

        // The floor is stored as its decimal string, e.g. 3 becomes "3"; updateFloor parses it
        // back only when a building is also set.
        public final Builder setFloor(int floor) {
            if (dbglog.isDeveloperMode()) {
                propertyFlagFor("floor");
            }
            setProperty2("floor", String.valueOf(floor));
            return this;
        }

        // When left empty, updateFloor fills it with the floor string if the floor is numeric and
        // inside a building, or sets it to null otherwise.
        public final Builder setFloorName(String floorName) {
            if (dbglog.isDeveloperMode()) {
                propertyFlagFor("floorName");
            }
            setProperty2("floorName", floorName);
            return this;
        }

        // An empty building name is turned into null by clearEmptyBuilding, which also marks the
        // location as outside any building and sets its floor to 0.
        public final Builder setBuilding(String name) {
            if (dbglog.isDeveloperMode()) {
                propertyFlagFor("building");
            }
            setProperty2("building", name);
            return this;
        }

        // An empty venue is stored as null by clearEmptyVenue during construction.
        public final Builder setVenue(String venue) {
            if (dbglog.isDeveloperMode()) {
                propertyFlagFor("venue");
            }
            setProperty2("venue", venue);
            return this;
        }

        // The type is also recorded in cachedType, so an update can report a type change.
        public final Builder setType(String type) {
            if (dbglog.isDeveloperMode()) {
                propertyFlagFor("type");
            }
            setProperty2("type", type);
            return this;
        }

        public final Builder setDescription(String description) {
            if (dbglog.isDeveloperMode()) {
                propertyFlagFor("description");
            }
            setProperty2("description", description);
            return this;
        }

        @Deprecated // use setExternalId
        public final Builder setRoomId(String roomId) { return setExternalId(roomId); }

        // The external id is what getRoomId and getProperty("roomId") return, and toMILocation
        // adds it as a text entry when it is not empty.
        public final Builder setExternalId(String externalId) {
            if (dbglog.isDeveloperMode()) {
                propertyFlagFor("externalId");
            }
            setProperty2("externalId", externalId);
            return this;
        }

        // An empty map is stored as null. toMILocation adds one text entry per non-empty field
        // value, keyed by the lower-cased field name.
        public final Builder setFields(HashMap<String, DataField> fields) {
            if (dbglog.isDeveloperMode()) {
                propertyFlagFor("fields");
            }
            setProperty2("fields", fields);
            return this;
        }

        // An empty map is stored as null; getContact looks keys up exactly, unlike getField.
        public final Builder setContact(HashMap<String, DataField> contact) {
            if (dbglog.isDeveloperMode()) {
                propertyFlagFor("contact");
            }
            setProperty2("contact", contact);
            return this;
        }

        // Status bit 1 marks the location active and bit 2 searchable; a null status leaves both
        // true (see isActive and isSearchable).
        public final Builder setStatus(Integer status) {
            setProperty2("status", status);
            return this;
        }

        /**
         * Sets when a POI should be considered active.
         * If this property is set, the POI will only be active during the period it spans.
         * If it is not set, the POI will be active always.
         *
         * @param activeFrom active from this date and time (UNIX epoch)
         */
        public final Builder setActiveFrom(long activeFrom) {
            // Value in epoch seconds: toMILocation compares it with the current time divided by
            // 1000. Example: activeFrom 1200 and a current epoch second of 1000 add FORCEINACTIVE
            // to the status.
            if (dbglog.isDeveloperMode()) {
                propertyFlagFor("activeFrom");
            }
            setProperty2("activeFrom", activeFrom);
            return this;
        }

        /**
         * Sets when a POI should be considered active.
         * If this property is set, the POI will only be active during the period it spans.
         * If it is not set, the POI will be active always.
         *
         * @param activeTo active to this date and time (UNIX epoch)
         */
        public final Builder setActiveTo(long activeTo) {
            // Also in epoch seconds; a location is still within its span at exactly activeTo,
            // since only later times count as outside.
            if (dbglog.isDeveloperMode()) {
                propertyFlagFor("activeTo");
            }
            setProperty2("activeTo", activeTo);
            return this;
        }


        // Not interpreted by any code here; build() copies it to the new instance's tag.
        public final Builder setTag(Object tag) { this.tag = tag; return this; }

        // VV POI-specific VV
        /**
         * Sets a Bitmap for the icon.
         */
        public final Builder setBitmapIcon(Bitmap src) { getIconInfo().setBitmap(src); return this; }

        /**
         * Sets a Bitmap for the icon and its dimensions.
         *
         * @param markerWidth  Requested width
         * @param markerHeight Requested height
         */
        public final Builder setBitmapIcon(Bitmap src, int markerWidth, int markerHeight) {
            // All icon setters go to one MPIconInfo created on first use, so a bitmap and a tint
            // set on the same Builder describe the same icon.
            getIconInfo().setBitmap(src, markerWidth, markerHeight);
            return this;
        }

        /**
         * Sets a bitmap drawable resource for the icon.
         *
         * @param resId Pointing to a bitmap drawable
         */
        public final Builder setBitmapDrawableIcon(int resId) {
            getIconInfo().setBitmapDrawable(resId);
            return this;
        }

        /**
         * Sets a bitmap drawable resource for the icon and its dimensions.
         *
         * @param resId        Pointing to a bitmap drawable
         * @param mdpiWidthPx  Requested width
         * @param mdpiHeightPx Requested height
         */
        public final Builder setBitmapDrawableIcon(int resId, int mdpiWidthPx, int mdpiHeightPx) {
            getIconInfo().setBitmapDrawable(resId, mdpiWidthPx, mdpiHeightPx);
            return this;
        }

        /**
         * Sets a vector drawable resource for the icon.
         *
         * @param resId Pointing to a vector drawable
         */
        public final Builder setVectorDrawableIcon(int resId) {
            getIconInfo().setVectorDrawable(resId);
            return this;
        }

        /**
         * Sets a vector drawable resource for the icon and its dimensions.
         *
         * @param resId        Pointing to a vector drawable
         * @param mdpiWidthPx  Requested width
         * @param mdpiHeightPx Requested height
         */
        public final Builder setVectorDrawableIcon(int resId, int mdpiWidthPx, int mdpiHeightPx) {
            getIconInfo().setVectorDrawable(resId, mdpiWidthPx, mdpiHeightPx);
            return this;
        }

        /**
         * Sets a replacement color for the icon.
         *
         * @param argb (int value)
         */
        public final Builder setTint(int argb) { getIconInfo().setTint(argb); return this; }

        public final Builder setIconAnchor(float horizontalNormalized, float verticalNormalized) {
            getIconInfo().setAnchor(horizontalNormalized, verticalNormalized);
            return this;
        }

        /**
         * Creates an MPLocation object.
         */
        public final MPLocation build() {
            // Only developer mode checks that a geometry and properties were set. The building
            // flag tells the constructor whether to carry over the source's view, index and
            // pending changes.
            if (dbglog.isDeveloperMode()) {
                Preconditions.check(location.geometry != null, "Must set a position - Use Builder.setPosition()");
                Preconditions.check(location.properties != null, "No properties set (name, venue, etc.)");
            }

            return new MPLocation(this, building);
        }

        // Maps each known property name to its own bit, from 1 (name) up to 2097152 (externalId),
        // and any unknown name to 0. Each name has a distinct power of two, so results can be
        // combined with OR.
        @PropertyChangedFlags
        @PropertyFlags
        private static int propertyFlagFor(String name) {
            switch (name) {
                case "description": return 512;
                case "floorName": return 16;
                case "externalId": return 2097152;
                case "activeTo": return 4096;
                case "building": return 32;
                case "anchor": return 262144;
                case "fields": return 16384;
                case "roomId": return 1024;
                case "aliases": return 2;
                case "imageURL": return 32768;
                case "locationType": return 65536;
                case "name": return 1;
                case "type": return 256;
                case "floor": return 8;
                case "venue": return 64;
                case "contact": return 8192;
                case "categories": return 4;
                case "displayRule": return 128;
                case "activeFrom": return 2048;
            }
            return 0;
        }

        /**
         * Applies a property value to the builder's location properties.
         */
        @SuppressWarnings("unchecked")
        private void setProperty2(String name, Object valueObject) {
            // Creates the PropertyData on first use, so the first setter called on a fresh Builder
            // allocates it.
            if(location.properties == null) {
                location.properties = new PropertyData();
            }

            // For single-value keys, developer mode rejects a non-null value of the wrong type
            // through Preconditions.check without storing it and stores null as is. Outside
            // developer mode the value is cast directly, so a wrong type throws
            // ClassCastException. The aliases, categories, fields and contact keys store an empty
            // value as null in both modes.
            switch (name) {
                case "activeFrom":
                    if (!dbglog.isDeveloperMode()) {
                        location.properties.activeFrom = (Long) valueObject;
                    } else {
                        if (null != valueObject && valueObject instanceof Long == false) {
                            Preconditions.check(false, "Value is not of type Long: " + valueObject);
                            return;
                        } else {
                            location.properties.activeFrom = (Long) valueObject;
                            return;
                        }
                    }
                    break;
                case "activeTo":
                    if (!dbglog.isDeveloperMode()) {
                        location.properties.activeTo = (Long) valueObject;
                    } else {
                        if (null != valueObject && valueObject instanceof Long == false) {
                            Preconditions.check(false, "Value is not of type Long: " + valueObject);
                            return;
                        } else {
                            location.properties.activeTo = (Long) valueObject;
                            return;
                        }
                    }
                    break;
                case "aliases":
                    if (dbglog.isDeveloperMode()) {
                        if (null != valueObject && valueObject instanceof String[] == false) {
                            Preconditions.check(false, "Value is not of type String[]: " + valueObject);
                        }
                    }
                    if ((null != valueObject)) {
                        final String[] valueStringArray = (String[]) valueObject;
                        if (valueStringArray.length > 0) {
                            location.properties.aliases = valueStringArray;
                        } else {
                            location.properties.aliases = null;
                        }
                    } else {
                        location.properties.aliases = null;
                    }
                    break;
                case "building":
                    if (!dbglog.isDeveloperMode()) {
                        location.properties.building = (String) valueObject;
                    } else {
                        if (null != valueObject && valueObject instanceof String == false) {
                            Preconditions.check(false, "Value is not of type String: " + valueObject);
                            return;
                        } else {
                            location.properties.building = (String) valueObject;
                            return;
                        }
                    }
                    break;
                case "categories":
                    if (dbglog.isDeveloperMode()) {
                        try {
                            location.properties.categories = (HashMap<String, String>) valueObject;
                        } catch (Exception e) {
                            Preconditions.check(false, "Value is not of type HashMap<String, String>: " + valueObject);
                        }
                    }
                    if ((null != valueObject)) {
                        final HashMap<String, String> categoryMap = (HashMap<String, String>) valueObject;
                        if (categoryMap.size() > 0) {
                            location.properties.categories = categoryMap;
                        } else {
                            location.properties.categories = null;
                        }
                    } else {
                        location.properties.categories = null;
                    }
                    break;
                case "fields":
                    if (dbglog.isDeveloperMode()) {
                        try {
                            location.properties.fields = (HashMap<String, DataField>) valueObject;
                        } catch (Exception e) {
                            Preconditions.check(false, "Value is not of type HashMap<String, DataField>: " + valueObject);
                        }
                    }
                    if ((null != valueObject)) {
                        final HashMap<String, DataField> fieldMap = (HashMap<String, DataField>) valueObject;
                        if (fieldMap.size() > 0) {
                            location.properties.fields = fieldMap;
                        } else {
                            location.properties.fields = null;
                        }
                    } else {
                        location.properties.fields = null;
                    }
                    break;
                case "contact":
                    if (dbglog.isDeveloperMode()) {
                        try {
                            location.properties.contact = (HashMap<String, DataField>) valueObject;
                        } catch (Exception e) {
                            Preconditions.check(false, "Value is not of type HashMap<String, DataField>: " + valueObject);
                        }
                    }
                    if ((null != valueObject)) {
                        final HashMap<String, DataField> fieldMap = (HashMap<String, DataField>) valueObject;
                        if (fieldMap.size() > 0) {
                            location.properties.contact = fieldMap;
                        } else {
                            location.properties.contact = null;
                        }
                    } else {
                        location.properties.contact = null;
                    }
                    break;
                case "floor":
                    if (!dbglog.isDeveloperMode()) {
                        location.properties.floor = (String) valueObject;
                    } else {
                        if (null != valueObject && valueObject instanceof String == false) {
                            Preconditions.check(false, "Value is not of type String: " + valueObject);
                            return;
                        } else {
                            location.properties.floor = (String) valueObject;
                            return;
                        }
                    }
                    break;
                case "floorName":
                    if (!dbglog.isDeveloperMode()) {
                        location.properties.floorName = (String) valueObject;
                    } else {
                        if (null != valueObject && valueObject instanceof String == false) {
                            Preconditions.check(false, "Value is not of type String: " + valueObject);
                            return;
                        } else {
                            location.properties.floorName = (String) valueObject;
                            return;
                        }
                    }
                    break;
                case "name":
                    if (!dbglog.isDeveloperMode()) {
                        // Outside developer mode any object is turned into its string and null
                        // becomes an empty string; in developer mode null stays null.
                        location.properties.name = valueObject != null ? valueObject.toString() : "";
                    } else {
                        if (null != valueObject && valueObject instanceof String == false) {
                            Preconditions.check(false, "Value is not of type String: " + valueObject);
                            return;
                        } else {
                            location.properties.name = (String) valueObject;
                            return;
                        }
                    }
                    break;
                case "type":
                    if (!dbglog.isDeveloperMode()) {
                        location.properties.type = (String) valueObject;
                    } else {
                        if (null != valueObject && valueObject instanceof String == false) {
                            Preconditions.check(false, "Value is not of type String: " + valueObject);
                            return;
                        } else {
                            location.properties.type = (String) valueObject;
                            return;
                        }
                    }
                    break;
                case "description":
                    if (!dbglog.isDeveloperMode()) {
                        location.properties.description = (String) valueObject;
                    } else {
                        if (null != valueObject && valueObject instanceof String == false) {
                            Preconditions.check(false, "Value is not of type String: " + valueObject);
                            return;
                        } else {
                            location.properties.description = (String) valueObject;
                            return;
                        }
                    }
                    break;
                case "externalId":
                    if (!dbglog.isDeveloperMode()) {
                        location.properties.externalId = (String) valueObject;
                    } else {
                        if (null != valueObject && valueObject instanceof String == false) {
                            Preconditions.check(false, "Value is not of type String: " + valueObject);
                            return;
                        } else {
                            location.properties.externalId = (String) valueObject;
                            return;
                        }
                    }
                    break;
                // An anchor, when present, replaces the polygon-derived position in
                // updatePolygonGeometry and updateMultiPolygonGeometry.
                case "anchor":
                    if (!dbglog.isDeveloperMode()) {
                        location.properties.anchor = (Point) valueObject;
                    } else {
                        if (null != valueObject && valueObject instanceof Point == false) {
                            Preconditions.check(false, "Value is not of type Point: " + valueObject);
                            return;
                        } else {
                            location.properties.anchor = (Point) valueObject;
                            return;
                        }
                    }
                    break;
                case "locationType":
                    if (!dbglog.isDeveloperMode()) {
                        location.properties.locationType = (String) valueObject;
                    } else {
                        if (null != valueObject && valueObject instanceof String == false) {
                            Preconditions.check(false, "Value is not of type String: " + valueObject);
                            return;
                        } else {
                            location.properties.locationType = (String) valueObject;
                            return;
                        }
                    }
                    break;
                case "venue":
                    if (!dbglog.isDeveloperMode()) {
                        location.properties.venue = (String) valueObject;
                    } else {
                        if (null != valueObject && valueObject instanceof String == false) {
                            Preconditions.check(false, "Value is not of type String: " + valueObject);
                            return;
                        } else {
                            location.properties.venue = (String) valueObject;
                            return;
                        }
                    }
                    break;
                case "displayRule":
                    if (!dbglog.isDeveloperMode()) {
                        location.properties.displayRule = (DisplayRule) valueObject;
                    } else {
                        if (null != valueObject && valueObject instanceof DisplayRule == false) {
                            Preconditions.check(false, "Value is not of type DisplayRule: " + valueObject);
                            return;
                        } else {
                            location.properties.displayRule = (DisplayRule) valueObject;
                            return;
                        }
                    }
                    break;
                case "imageURL":
                    if (!dbglog.isDeveloperMode()) {
                        location.properties.imageurl = (String) valueObject;
                    } else {
                        if (null != valueObject && valueObject instanceof String == false) {
                            Preconditions.check(false, "Value is not of type String: " + valueObject);
                            return;
                        } else {
                            location.properties.imageurl = (String) valueObject;
                            return;
                        }
                    }
                    break;
                case "status":
                    if (!dbglog.isDeveloperMode()) {
                        location.properties.status = (Integer) valueObject;
                    } else {
                        if (null != valueObject && valueObject instanceof Integer == false) {
                            Preconditions.check(false, "Value is not of type Integer: " + valueObject);
                            return;
                        } else {
                            location.properties.status = (Integer) valueObject;
                            return;
                        }
                    }
                    break;
                default:
                    if (dbglog.isDeveloperMode()) {
                        dbglog.LogW(logTag, "setProperty( " + name + " ) -> Unknown property key");
                    }
                    break;
            }
        }

        private MPIconInfo getIconInfo() {
            if (iconInfo == null) {
                iconInfo = new MPIconInfo();
            }
            return iconInfo;
        }

        @Override
        public final String toString() {
            return super.toString();
        }
    }

    /**
     * Starts with no source index (-1) and a floor of Integer.MAX_VALUE; clearEmptyBuilding or
     * updateFloor may replace the floor during applyProperties.
     */
    MPLocation() {
        sourceIndex = -1;
        floor = Integer.MAX_VALUE;
    }

    /**
     * Constructs an instance based on the data source.
     *
     * @param location Valid location instance.
     */
    MPLocation(Location location) {
        // Builds from a data-source record: id and geometry are read from location, then
        // applyProperties normalizes location.properties in place and derives flags, floor and
        // category keys.
        this();
        this.location = location;
        locationId = location.id;
        geometry = location.geometry;
        applyProperties(location.properties, false);
    }

    /**
     * Same as the Location constructor, plus the builder's icon info and tag.
     */
    MPLocation(Builder builder) {
        this();
        this.location = builder.location;
        locationId = location.id;
        geometry = location.geometry;
        applyProperties(location.properties, false);
        this.iconInfo = builder.iconInfo;
        this.tag = builder.tag;
    }

    /**
     * isCreatingNew receives Builder.building, which is true when the Builder was made from an
     * existing MPLocation. In that case sourceIndex and floor are not preset to -1 and MAX_VALUE;
     * sourceIndex comes from the builder and floor only from applyProperties.
     */
    MPLocation(Builder builder, boolean isCreatingNew) {
        if (!isCreatingNew) {
            sourceIndex = -1;
            floor = Integer.MAX_VALUE;
        }
        this.location = builder.location;
        locationId = location.id;
        geometry = location.geometry;
        applyProperties(location.properties, false);
        this.iconInfo = builder.iconInfo;
        this.tag = builder.tag;

        // Carries over the source's view, index and sort order and, if the new properties produced
        // no categories, its category keys. builder.source is non-null here because only the
        // copying Builder constructor sets building to true.
        if (isCreatingNew) {
            view = builder.view;
            sourceIndex = builder.priority;
            sortOrder = builder.sortOrder;
            if (categoryKeys == null) categoryKeys = builder.source.categoryKeys;
            if (builder.extraFlags != 0) {
                extraFlags = builder.extraFlags;
            }
        }

        if (isCreatingNew) {
            // Carry the builder's pending changes over to this MPLocation
            pendingFlags = builder.builderFlags;
            heldFlags = builder.pendingFlags;

            // Worked cases: builderFlags 0x60 copies the animation duration and leaves
            // pendingFlags at 0x40; 0x40 alone keeps animationDuration at its default 0 with
            // pendingFlags 0x40; with neither bit set, nothing is pending and animationDuration is
            // 0.
            if((pendingFlags & 0x60) != 0) {
                if((pendingFlags & 0x20) != 0) {
                    this.animationDuration = builder.animationDuration;
                    pendingFlags &= ~0x20;
                }
            } else if((pendingFlags & 0x20) == 0) {
                this.animationDuration = 0; // immediate
            }

            // Resets the attached view's dirty bits and marks only bit 32, so the view starts over
            // with just that one change marked.
            if(null != this.view) {
                view.dirtyFlags = 0;
                view.addDirtyFlags(32);
            }
        }
    }

    /**
     * Stores props in propertyData so the helpers below can read and edit it, then publishes it as
     * properties; props is changed in place. The order matters: clearEmptyBuilding must run before
     * updateFloor, because updateFloor parses the floor only while isInsideABuilding holds. The
     * returned change bits come only from updateType (2) and updateDisplayRule (1), and only when
     * isUpdate is true.
     */
    final int applyProperties(final PropertyData props, boolean isUpdate) {
        propertyData = props;
        applyingProperties = isUpdate;

        int pChangedFlags = 0;
        pChangedFlags |= updateType();
        pChangedFlags |= updateDisplayRule();
        pChangedFlags |= clearEmptyVenue();
        pChangedFlags |= clearEmptyBuilding();
        pChangedFlags |= updateFloor();
        pChangedFlags |= updateLocationType();
        pChangedFlags |= updateCategories();
        pChangedFlags |= clearEmptyAliases();
        pChangedFlags |= clearEmptyContact();
        pChangedFlags |= clearEmptyFields();

        properties = propertyData;
        applyingProperties = false;
        return pChangedFlags;
    }

    /**
     * When updating an existing object, reports whether the type changed
     */
    @PropertyChangedFlags
    private int updateType() {
        // On an update, a type different from the previous apply's type yields change bit 2, while
        // the first apply only records the type. cachedType must be set by an earlier apply before
        // an update, since equals is called on it.
        int flags = 0;
        String type = propertyData.type;
        if(applyingProperties) {
            if(!cachedType.equals(type)) flags |= 2;
        }
        cachedType = type;
        return flags;
    }

    /**
     * Derives display-rule bits: 0x1 when a rule exists, 0x6 when it has an image size, 0x10 when
     * its label is an empty string (a null label does not count), plus dirty bit 0x10. On an
     * update it compares with the current flags: old flags holding 0x1 and a new null rule give a
     * changed bit 0x1 and report change bit 1.
     */
    @PropertyChangedFlags
    private int updateDisplayRule() {
        int pChangedFlags = 0;
        int inflags = 0;
        int dirtyFlag = 0;
        DisplayRule displayRule = propertyData.displayRule;
        if (displayRule != null) {
            if (displayRule.imageSize != null)
                inflags |= 0x6;
            inflags |= 0x1;
            final String rulelabel = displayRule.label;
            if (null != rulelabel && rulelabel.isEmpty())
                inflags |= 0x10;
            dirtyFlag = 0x10;
        }

        if (applyingProperties) {
            final int changed = this.flags ^ inflags;
            if ((0x1 & changed) != 0) pChangedFlags |= 1;
            if ((0x6 & changed) != 0) pChangedFlags |= 1;
            if ((0x10 & changed) != 0) pChangedFlags |= 1;
        }
        this.flags |= inflags;
        dirtyFlags |= dirtyFlag;
        return pChangedFlags;
    }

    @PropertyChangedFlags
    private int clearEmptyVenue() {
        // Discard the "venue" property if it's empty
        if(TextUtils.isEmpty(propertyData.venue)) {
            propertyData.venue = null;
        }
        return 0;
    }

    /**
     * Treats an empty or null building as outside any building: bit 0x40 makes isInsideABuilding
     * false, and the floor becomes 0 in place of the constructor's MAX_VALUE.
     */
    @PropertyChangedFlags
    private int clearEmptyBuilding() {
        if (TextUtils.isEmpty(propertyData.building)) {
            propertyData.building = null;
            flags |= 0x40; // not inside a building
            floor = 0;
        }
        return 0;
    }

    /**
     * Parses the floor only when it is a non-empty string matching PatternConstants.integerPattern
     * and the location is inside a building, then sets the numeric-floor bit 0x20. Example:
     * building "B", floor "3" and floorName "" give floor 3 and floorName "3"; with no building
     * the same input leaves floor 0 and floorName null. A non-empty floorName is kept.
     */
    @PropertyChangedFlags
    private int updateFloor() {
        final String propertyFloor = propertyData.floor;
        if (!TextUtils.isEmpty(propertyFloor)) {
            if (PatternConstants.integerPattern.matcher(propertyFloor).matches()) {
                if (isInsideABuilding()) {
                    floor = Integer.parseInt(propertyFloor);
                    flags |= 0x20; // numeric floor
                }
            }
        }
        if (TextUtils.isEmpty(propertyData.floorName)) {
            if (hasNumericFloor()) {
                propertyData.floorName = propertyData.floor;
            } else {
                propertyData.floorName = null;
            }
        }
        return 0;
    }

    /**
     * Sets one location-type bit; an unrecognized type gets the poi bit 0x100, while a null type
     * sets none, so every isLocationOfType check then returns false.
     */
    @PropertyChangedFlags
    private int updateLocationType() {
        if (null != propertyData.locationType) {
            switch (propertyData.locationType) {
                case "room":
                    flags |= 0x200;
                    break;
                case "area":
                    flags |= 0x400;
                    break;
                case "building":
                    flags |= 0x800;
                    break;
                case "venue":
                    flags |= 0x1000;
                    break;
                case "floor":
                    flags |= 0x2000;
                    break;
                case "asset":
                    flags |= 0x4000;
                    break;
                case "poi":
                default:
                    flags |= 0x100;
                    break;
            }
        }
        return 0;
    }

    /**
     * Copies the category names to categoryKeys and sets bit 0x80 if any equals "building",
     * ignoring case. The map is removed from the properties in every case, so categoryKeys is the
     * only record left; with no categories, categoryKeys keeps its previous value.
     */
    @PropertyChangedFlags
    private int updateCategories() {
        int inflags = 0;
        HashMap<String, String> mCategoryMap = propertyData.categories;
        if (null != mCategoryMap && !mCategoryMap.isEmpty()) {
            categoryKeys = mCategoryMap.keySet().toArray(new String[0]);
            for (String cat : categoryKeys) {
                if (cat.equalsIgnoreCase("building")) {
                    inflags |= 0x80;
                    break;
                }
            }
        }
        flags |= inflags;
        propertyData.categories = null;
        return 0;
    }

    /**
     * A null stays null and an empty array becomes null, so properties applied here never expose
     * an empty alias array.
     */
    @PropertyChangedFlags
    private int clearEmptyAliases() {
        final String[] propertyAliases = propertyData.aliases;
        if (null != propertyAliases && propertyAliases.length == 0) {
            propertyData.aliases = null;
        }
        return 0;
    }

    /**
     * Empty contact and field maps become null, matching what setProperty2 stores.
     */
    private int clearEmptyContact() {
        if (null != propertyData.contact && propertyData.contact.isEmpty()) {
            propertyData.contact = null;
        }
        return 0;
    }

    private int clearEmptyFields() {
        if (null != propertyData.fields && propertyData.fields.isEmpty()) {
            propertyData.fields = null;
        }
        return 0;
    }


    /**
     * addStateFlags ORs bits in, hasStateFlag is true if any given bit is set, and clearStateFlags
     * removes exactly the given bits.
     */
    final void addStateFlags(@RuntimeStatusFlags int flag) {
        stateFlags = stateFlags | flag;
    }

    final boolean hasStateFlag(@RuntimeStatusFlags int flag) {
        return 0 != (stateFlags & flag);
    }

    final void clearStateFlags(@RuntimeStatusFlags int flag) { stateFlags &= ~flag; }

    // VV GETTERS VV
    public String getId() {
        return locationId;
    }

    // type
    public boolean isLocationOfTypePOI() {
        // Each type check reads one bit set by updateLocationType; a null locationType leaves all
        // of them false.
        return (flags & 0x100) != 0;
    }

    public boolean isLocationOfTypeRoom() {
        return (flags & 0x200) != 0;
    }

    public boolean isLocationOfTypeArea() {
        return (flags & 0x400) != 0;
    }

    public boolean isLocationOfTypeBuilding() {
        return (flags & 0x800) != 0;
    }

    public boolean isLocationOfTypeVenue() {
        return (flags & 0x1000) != 0;
    }

    public boolean isLocationOfTypeFloor() {
        return (flags & 0x2000) != 0;
    }

    public boolean isLocationOfTypeAsset() {
        return (flags & 0x4000) != 0;
    }

    /**
     * True unless clearEmptyBuilding found no building name.
     */
    public boolean isInsideABuilding() {
        return (flags & 0x40) == 0;
    }

    /**
     * True when the display rule had an image size; 0x6 is set and tested as a pair.
     */
    final boolean hasImageSize() {
        return 0 != (flags & 0x6);
    }

    final boolean hasEmptyLabel() {
        return 0 != (flags & 0x10);
    }

    /**
     * Does this Location instance have a valid numeric floor value?
     *
     * @return True if it has a valid floor number.
     */
    private boolean hasNumericFloor() {
        return 0 != (flags & 0x20);
    }

    /**
     * Case-insensitive match against categoryKeys; a null category or no categories gives false.
     */
    public boolean isOfCategory(String category) {
        boolean valid = category != null && null != categoryKeys;
        if(valid) {
            for(String cat: categoryKeys) {
                if(cat.equalsIgnoreCase(category)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when getProperty returns a non-null value, so a key stored as null and an unknown key
     * both give false.
     */
    public boolean has(String propertyKey) {
        return getProperty(propertyKey) != null;
    }

    /**
     * @return The position of this location as a QuadaRix Point
     */
    public Point getPoint() {
        // Recomputes only while dirty bit 2 is set. Outside developer mode the bit is cleared even
        // when the update fails, so a location whose position could not be computed returns null
        // until the geometry is marked dirty again.
        if( (dirtyFlags & 2) != 0) {
            updateCachedGeometry2( 2 );
            dirtyFlags &= ~2;
        }
        return cachedPoint;
    }

    /**
     * LatLng counterpart using dirty bit 4; unlike getPoint it never carries the floor.
     */
    public LatLng getLatLng() {
        if( (dirtyFlags & 4) != 0) {
            updateCachedGeometry2( 4 );
            dirtyFlags &= ~4;
        }
        return cachedLatLng;
    }

    /**
     * @return The area of a polygon geometry, or 0.5 for other geometry types
     */
    public float getGeometryArea() {
        // Recomputed only while dirty bit 1 is set. Geometry types 0, 1, 2, 3 and 6 count as 0.5,
        // polygons and multipolygons report their own area, and any other type keeps the last
        // value.
        if( (dirtyFlags & 1) != 0) {
            switch (geometry.getIType()) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 6:
                    geometryArea = 0.5f;
                    break;
                case 4: // polygon
                    geometryArea = ((PolygonGeometry)geometry).getArea();
                    break;
                case 5: // multipolygon
                    geometryArea = ((MultiPolygonGeometry)geometry).getArea();
                    break;
            }
            dirtyFlags &= ~1;
        }
        return geometryArea;
    }

    public Geometry getGeometry() { return geometry; }

    /**
     * Type codes used in this class: 0 point, 4 polygon, 5 multipolygon.
     */
    public int getGeometryType() { return geometry.getIType(); }

    /**
     * Refreshes the cached point (bit 2) and/or LatLng (bit 4) from the geometry
     */
    private void updateCachedGeometry2(int geometryFormat) {
        // geometryFormat is a mask of bit 2 (point) and bit 4 (LatLng), the same bits as in
        // dirtyFlags, so one call can refresh either or both. Any failure clears both caches; in
        // developer mode, a polygon without a position or an unknown geometry type throws
        // IllegalArgumentException instead.
        boolean abortChange;
        switch (geometry.iType) {
            case 0: // point
                abortChange = updatePointGeometry(geometryFormat);
                break;
            case 4: // polygon
                abortChange = updatePolygonGeometry(geometryFormat);
                if (abortChange && dbglog.isDeveloperMode()) {
                    throw new IllegalArgumentException(dbglog.GENERAL_TAG + "updateCachedGeometry() ERROR - MPLocation w/id " + getId());
                }
                break;
            case 5: // multipolygon
                abortChange = updateMultiPolygonGeometry(geometryFormat);
                if (abortChange && dbglog.isDeveloperMode()) {
                    throw new IllegalArgumentException(dbglog.GENERAL_TAG + "updateCachedGeometry() ERROR - MPLocation w/id " + getId());
                }
                break;
            default:
                abortChange = true;
                if (dbglog.isDeveloperMode()) {
                    throw new IllegalArgumentException(dbglog.GENERAL_TAG + "updateCachedGeometry() ERROR: Unknown geometry type " + geometry.iType);
                }
                break;
        }
        if(abortChange) {
            cachedPoint = null;
            cachedLatLng = null;
        }
    }

    /**
     * A point with at most two coordinates gets the floor written into it as its z value, which
     * changes the geometry object itself; the cached point is that same object, not a copy.
     */
    private boolean updatePointGeometry(int geometryFormat) {
        Point pt = (Point) geometry;
        if(pt.coordinates.length <= 2) {
            pt.setZ(getFloor());
        }

        if((geometryFormat & 2) != 0) {
            cachedPoint = pt;
        }

        if( (geometryFormat & 4) != 0) {
            cachedLatLng = pt.getLatLng();
        }
        return false;
    }

    /**
     * Uses the anchor if set, otherwise the position computed from the polygon.
     *
     * @param geometryFormat Which cached positions to update
     * @return Whether the update must be aborted because no position is available.
     */
    private boolean updatePolygonGeometry(int geometryFormat) {
        // An anchor takes precedence over the polygon's own position. With a numeric floor, a new
        // Point is built from coordinates[1] in the latitude slot and coordinates[0] in the
        // longitude slot, matching the Point(lat, lng) calls in this class, plus the floor.
        // Without a numeric floor, the anchor or computed point is cached as it is.
        Point anchor = properties.anchor;
        if(null != anchor) {
            if( (geometryFormat & 2) != 0) {
                cachedPoint = !hasNumericFloor() ? anchor : new Point(anchor.coordinates[1], anchor.coordinates[0], floor);
            }

            if( (geometryFormat & 4) != 0) {
                cachedLatLng = anchor.getLatLng();
            }
        } else {
            // The only failure case: there is no anchor and the polygon yields no position.
            Point computed = ((PolygonGeometry) geometry).getPosition();
            if(null == computed) {
                return true;
            }
            if( (geometryFormat & 2) != 0) {
                cachedPoint = !hasNumericFloor() ? computed : new Point(computed.coordinates[1], computed.coordinates[0], floor);
            }

            if( (geometryFormat & 4) != 0) {
                cachedLatLng = computed.getLatLng();
            }
        }
        return false;
    }

    /**
     * Same rules as updatePolygonGeometry, applied to a multipolygon.
     */
    private boolean updateMultiPolygonGeometry(int geometryFormat) {
        Point anchor = properties.anchor;
        if(null != anchor) {
            if( (geometryFormat & 2) != 0) {
                cachedPoint = !hasNumericFloor() ? anchor : new Point(anchor.coordinates[1], anchor.coordinates[0], floor);
            }

            if( (geometryFormat & 4) != 0) {
                cachedLatLng = anchor.getLatLng();
            }
        } else {
            Point computed = ((MultiPolygonGeometry) geometry).getPosition();
            if(null == computed) {
                return true;
            }
            if( (geometryFormat & 2) != 0) {
                cachedPoint = !hasNumericFloor() ? computed : new Point(computed.coordinates[1], computed.coordinates[0], floor);
            }

            if( (geometryFormat & 4) != 0) {
                cachedLatLng = computed.getLatLng();
            }
        }
        return false;
    }

    // PROPERTIES
    public String getName() {
        // Property getters read the normalized properties, so values emptied during
        // applyProperties come back as null.
        return properties.name;
    }

    public String[] getAliases() {
        return properties.aliases;
    }

    /**
     * Returns the internal array, not a copy.
     */
    public String[] getCategories() {
        return categoryKeys;
    }

    /**
     * Integer floor from applyProperties, or the floor from the last position live update.
     */
    public int getFloor() {
        return floor;
    }

    /**
     * Deprecated: Returns the integer equivalent of the floor number.
     *
     * @return The floor value.
     */
    @Deprecated
    public int getFloorIndex() {
        return floor;
    }

    public String getFloorName() {
        return properties.floorName;
    }

    public String getBuilding() {
        return properties.building;
    }

    public String getVenue() {
        return properties.venue;
    }

    /**
     * Returns the type of this POI
     *
     * @return POI type as String
     */
    public String getType() {
        return properties.type;
    }

    /**
     * Gets the description of this POI
     *
     * @return The POI description; NULL, if not set
     */
    public String getDescription() {
        return properties.description;
    }

    @Deprecated
    public String getRoomId() {
        return properties.externalId;
    }

    public String getExternalId() {
        return properties.externalId;
    }

    public Long getActiveFrom() { return properties.activeFrom; }

    public Long getActiveTo() { return properties.activeTo; }

    public DataField getContact(String key) {
        DataField df = null;
        if(null != properties.contact && null != key) {
            df = properties.contact.get(key);
        }
        return df;
    }

    /**
     * Tries an exact key match first and then a case-insensitive scan, so "Floor" finds a field
     * stored as "floor". With several keys differing only by case, the scan returns the first in
     * HashMap iteration order.
     */
    public DataField getField(String key) {
        DataField df = null;
        if (null != properties.fields && null != key) {
            df = properties.fields.get(key);
            if(null == df) {
                for(Map.Entry<String, DataField> item :  properties.fields.entrySet()) {
                    if(key.equalsIgnoreCase(item.getKey())) {
                        df = item.getValue();
                        break;
                    }
                }
            }
        }
        return df;
    }

    public String getImageURL() {
        return properties.imageurl;
    }

    /**
     * Retrieves the Bitmap of the marker showing this location, if any
     *
     * @return Bitmap of the marker, if any
     */
    public Bitmap getMarkerBitmap() {

        // Prefers the marker's own bitmap and falls back to the display rule's icon; returns null
        // when no view is attached.
        if (null != view) {
            if (null != view.markerInfo) {
                return view.markerInfo.bitmap;
            }
            final LocationDisplayRule rule = view.getDisplayRule();
            if (null != rule) {
                return rule.getIcon();
            }
        }
        return null;
    }

    public Point getAnchor() {
        return properties.anchor;
    }

    /**
     * "roomId" is an alias of "externalId", and "categories" returns categoryKeys because the
     * categories map is removed during applyProperties. Unknown keys return null, with a warning
     * in developer mode; a null name throws NullPointerException at the switch.
     */
    public Object getProperty(String name) {
        Object obj = null;
        switch (name) {
            case "name":
                obj = properties.name;
                break;
            case "venue":
                obj = properties.venue;
                break;
            case "aliases":
                obj = properties.aliases;
                break;
            case "building":
                obj = properties.building;
                break;
            case "floor":
                obj = properties.floor;
                break;
            case "floorName":
                obj = properties.floorName;
                break;
            case "imageURL":
                obj = properties.imageurl;
                break;
            case "locationType":
                obj = properties.locationType;
                break;
            case "anchor":
                obj = properties.anchor;
                break;
            case "categories":
                obj = categoryKeys;
                break;
            case "description":
                obj = properties.description;
                break;
            case "type":
                obj = properties.type;
                break;
            case "externalId":
            case "roomId":
                obj = properties.externalId;
                break;

            case "activeFrom":
                obj = properties.activeFrom;
                break;
            case "activeTo":
                obj = properties.activeTo;
                break;
            case "contact":
                obj = properties.contact;
                break;
            case "fields":
                obj = properties.fields;
                break;
            case "displayRule":
                obj = properties.displayRule;
                break;
            case "status":
                obj = properties.status;
                break;
            default:
                if (dbglog.isDeveloperMode()) {
                    dbglog.LogW(logTag, "getProperty( " + name + " ) -> Unknown property key");
                }
                break;
        }
        return obj;
    }

    @Deprecated
    public String getCMSType() {
        return properties.type;
    }

    public Integer getStatus() { return properties.status; }

    /**
     * A missing status counts as active; otherwise bit 1 decides. Example: status 2 is not active
     * but is searchable.
     */
    public boolean isActive() {
        return properties.status == null || (properties.status & 1) != 0;
    }

    /**
     * A missing status counts as searchable; otherwise bit 2 decides.
     */
    public boolean isSearchable() {
        return properties.status == null || (properties.status & 2) != 0;
    }

    /**
     * Retrieves the latest {@link LiveUpdate} object for the specified domain type
     *
     * @param domainType The domain type to retrieve
     * @return The specified LiveUpdate or null if the object hasn't been received
     */
    public LiveUpdate getLiveUpdate(String domainType) {
        // An empty or null domain type never matches a stored update.
        if (TextUtils.isEmpty(domainType)) {
            return null;
        }

        if(liveUpdates.containsKey(domainType)) {
            return liveUpdates.get(domainType);
        }

        return null;
    }

    public HashMap<String, LiveUpdate> getLiveUpdates() {
        return this.liveUpdates;
    }

    /**
     * Stores new live data for this MPLocation. A position update also moves the location.
     */
    public void setLiveUpdate(LiveUpdate data) {
        // Ignores null updates and updates without a domain type, and keeps the stored update when
        // it is strictly newer; an update with an equal timestamp replaces it.
        if (null == data) {
            return;
        }
        String domainType = data.getDomainType();
        if (TextUtils.isEmpty(domainType)) {
            return;
        }

        LiveUpdate currentUpdate = liveUpdates.get(domainType);
        if(currentUpdate != null && currentUpdate.getLastModifiedTimestamp() > data.getLastModifiedTimestamp()) {
            return; // Skip older update
        }

        // Apply update
        if (domainType.equalsIgnoreCase("position")) {

            // Position values arrive as strings; a missing or non-numeric latitude, longitude or
            // floor throws here, before the update is stored.
            final double lat = Double.parseDouble((String) data.getProperties().get("latitude"));
            final double lng = Double.parseDouble((String) data.getProperties().get("longitude"));
            final int floor = Integer.parseInt((String) data.getProperties().get("floor"));

            // Moves over 500 ms through setPosition2, which marks the cached point, LatLng and
            // MILocation dirty, then sets the floor so those lazy rebuilds use the new floor.
            setPosition2(new Point(lat, lng), 500);
            this.floor = floor;
        }
        liveUpdates.put(domainType, data);
    }

    /**
     * Does this instance have a custom Icon applied to it?
     *
     * @return True if so
     */
    final boolean hasCustomIcon() { return null != iconInfo && !iconInfo.isEmpty(); }

    /**
     * Applies opacity to the location, on a scale of 0-1.0
     */
    public void setAlpha(float f) {
        // Scales 0 to 1.0 onto 0 to 100 by truncation, e.g. 0.5 gives 50 and 0.333 gives 33; the
        // byte cast holds this scale only up to 1.27. On the main thread the view's setAlphaNow is
        // used and elsewhere its setAlpha; with no view the value waits for attachView under
        // pending bit 4.
        final byte val = (byte) (f*100);
        if (null != view) {
            if (AsyncExecutor.isMainThread()) {
                view.setAlphaNow(val);
            } else {
                view.setAlpha(val);
            }
        } else {
            pendingFlags |= 4;
            alpha = val;
        }
    }

    // POI
    /**
     * Visibility state change
     *
     * @param flag visibility flag
     */
    final void setVisible(boolean flag) {
        // Without a view, the request is stored as pending bit 2 with the wanted value in
        // heldFlags bit 1, so only the last call before attachView counts.
        if (null != view) {
            view.setVisible(flag);
        } else {
            pendingFlags |= 2;
            if (flag) {
                heldFlags |= 1;
            } else {
                heldFlags &= ~1;
            }
        }
    }

    /**
     * False whenever no view is attached, even if a request to show is pending.
     */
    public boolean isVisible() {
        return view != null && view.isVisible();
    }

    /**
     * Replays deferred requests only on the first attach, in this order: title (pending bit 1),
     * visibility (2), alpha (4), info window (0x10) and highlight (8), each clearing its pending
     * bit. Attaching while a view is already set only swaps the view and replays nothing. Pending
     * bits 0x20 and 0x40 from position changes are not touched here.
     */
    final void attachView(LocationView view) {
        if(null == this.view) {
            this.view = view;
            // Apply deferred settings
            if((pendingFlags & 1) != 0) {

                if (null != pendingTitle) {
                    view.title = pendingTitle;
                    view.addDirtyFlags(8);
                    pendingTitle = null;
                }
                pendingFlags &= ~1;
            }

            if((pendingFlags & 2) != 0) {
                final boolean firstSettersVis = (heldFlags & 1) != 0;
                this.view.setVisibleNow(firstSettersVis);
                pendingFlags &= ~2;
            }

            if((pendingFlags & 4) != 0) {
                this.view.setAlpha(alpha);
                pendingFlags &= ~4;
            }

            if((pendingFlags & 0x10) != 0) {
                final boolean firstSettersVis = (heldFlags & 2) != 0;
                this.view.setInfoWindowShown(firstSettersVis);
                pendingFlags &= ~0x10;
            }

            // The highlight is applied by marking view dirty bit 8192 and setting or clearing bit
            // 4 of highlightFlags, rather than by calling setHighlighted on the view.
            if((pendingFlags & 8) != 0) {
                final boolean firstSettersVis = (heldFlags & 4) != 0;
                final LocationView vv = this.view;
                vv.addDirtyFlags(8192);

                if(firstSettersVis) {
                    vv.highlightFlags |= 4;
                } else {
                    vv.highlightFlags &= ~4;
                }
                pendingFlags &= ~8;
            }
        } else {
            this.view = view;
        }
    }

    /**
     * Clears every pending bit, including the position bits 0x20 and 0x40, and then detaches the
     * view; requests made before this are not replayed on a later attach.
     */
    final void detachView() {
        if (null != view) {
            pendingFlags = 0;
            view.detach();
            view = null;
        }
    }

    /**
     * Show the default information window for this location that is displayed on the map
     */
    public void showInfoWindow() {
        // With a view, the call goes straight through and any stale pending request is cleared;
        // without one, pending bit 0x10 with heldFlags bit 2 set asks attachView to show the
        // window.
        if (null != view) {
            pendingFlags &= ~0x10;
            view.showInfoWindow();
        } else {
            pendingFlags &= ~0x10;
            pendingFlags |= 0x10;
            heldFlags |= 2;
        }
    }

    /**
     * False with no view, even when a show is pending.
     */
    public boolean isInfoWindowShown() {
        if (null != view) {
            return view.isInfoWindowShown();
        }
        return false;
    }

    /**
     * Hide the information window for this location that is displayed on the map
     */
    public void hideInfoWindow() {
        // Mirror of showInfoWindow: without a view, pending bit 0x10 with heldFlags bit 2 cleared
        // asks attachView to hide the window.
        if (null != view) {
            pendingFlags &= ~0x10;
            view.hideInfoWindow();
        } else {
            pendingFlags |= 0x10;
            heldFlags &= ~2;
        }
    }

    /**
     * State flag 4 records the highlight whether or not a view exists. With a view the request is
     * forwarded and any pending highlight is cleared; without one, pending bit 8 and heldFlags bit
     * 4 carry the wanted value to attachView. deferHighlightResponse only reaches an attached
     * view.
     */
    final void setHighlighted(boolean value, boolean deferHighlightResponse) {
        if(value) {
            addStateFlags(4);

            if (null != view) {
                view.setHighlighted(true, deferHighlightResponse);

                pendingFlags &= ~8;
                heldFlags &= ~4;
            } else {
                pendingFlags |= 8;
                heldFlags |= 4;
            }
        } else {
            clearStateFlags(4);
            if (null != view) {
                view.setHighlighted(false, deferHighlightResponse);
                pendingFlags &= ~8;
                heldFlags &= ~4;
            } else {
                pendingFlags |= 8;
                heldFlags &= ~4;
            }
        }
    }


    /**
     * Can be used to identify this Object from outside of the SDK
     *
     * @return A tag as set by the API consumer (Object) -- NULL => none was set
     */
    public Object getTag() {
        return tag;
    }

    // VV Setters VV
    public void setTag( Object tag ) {
        this.tag = tag;
    }


    /**
     * Converts this location to a MILocation, rebuilt only when marked dirty.
     *
     * @return The corresponding MILocation
     */
    final MILocation toMILocation() {
        // Rebuilt only while dirty bit 8 is set; the language falls back to LanguageManager's
        // default when QuadaRix has none.
        if( 0 != (dirtyFlags & 8)) {

            String language = QuadaRix.getLanguage();
            if( null == language ) {
                language = LanguageManager.getDefaultLanguage();
            }
            final int sourceIndex = this.sourceIndex;

            ArrayList<MITextProperty> texts = new ArrayList<>(textPropertyNames.length);
            // The name is always added, even when null; the external id only when not empty; and
            // each field with a non-empty value under its lower-cased key. Field values must not
            // be null, since isEmpty is called on them.
            for (String propertyName : textPropertyNames) {
                switch (propertyName) {
                    case "name":
                        texts.add(new MITextProperty(language, "name", properties.name));
                        break;
                    case "externalId":
                        String externalId = properties.externalId;
                        if (!TextUtils.isEmpty(externalId)) {
                            texts.add(new MITextProperty(language, "externalId", externalId));
                        }
                        break;
                    case "fields":
                        HashMap<String, DataField> fields = properties.fields;
                        if (fields != null && !fields.isEmpty()) {
                            for (Map.Entry<String, DataField> entry : fields.entrySet()) {
                                String value = entry.getValue().getValue();
                                if (!value.isEmpty()) {
                                    String name = entry.getKey().toLowerCase();
                                    texts.add(new MITextProperty(language, name, value));
                                }
                            }
                        }
                        break;
                    default:
                        if (dbglog.isDeveloperMode()) {
                            dbglog.LogE(logTag, "Unknown property: " + propertyName);
                        }
                        break;
                }
            }

            final LocationManager2 locationManager = LocationManager2.getInstance();

            // Parent index lookup: the building property is resolved as an admin id to a Building
            // and then to that building's location and its sourceIndex; the venue property is
            // resolved by name in the same way.
            int firstBuildingWithAlias = -1;
            BuildingCollection buildingCollection = QuadaRix.peekInstance().getBuildingsLoaded();
            String buildingId = getBuilding();

            if (null != buildingCollection && null != buildingId) {
                Building bres = buildingCollection.getBuildingByAdminId(buildingId);
                MPLocation result = null != bres ? locationManager.getLocationById( bres.getId() ) : null;
                if(null != result) {
                    firstBuildingWithAlias = result.sourceIndex;
                }else{
                    dbglog.isDeveloperMode();
                }
            }

            final int SOURCEINDEX_NEED_SOURCE = -1;
            int firstVenueWithAlias = SOURCEINDEX_NEED_SOURCE;
            VenueCollection venueCollection = QuadaRix.peekInstance().getVenuesLoaded();
            String venueName = getVenue();

            if ( null != venueCollection && null != venueName) {
                Venue res = venueCollection.getVenueByName(venueName);
                MPLocation location = res != null ? locationManager.getLocationById(res.getId()) : null;
                if(null != location) {
                    firstVenueWithAlias = location.sourceIndex;
                }else{
                    dbglog.isDeveloperMode();
                }
            }
            // Precedence is building, then venue, then this location's own index, with -1 meaning
            // not found. Example: a building location with sourceIndex 7 gives 7 even when the
            // venue also resolves, while a building location whose own index is -1 falls through
            // to the venue.
            final int validResult = firstBuildingWithAlias != SOURCEINDEX_NEED_SOURCE ? firstBuildingWithAlias : (firstVenueWithAlias != SOURCEINDEX_NEED_SOURCE ? firstVenueWithAlias : this.sourceIndex);

            ArrayList<String> aliasStrings = getAliasList();
            ArrayList<Integer> categoryIndices = getCategoryIndices();

            // Status entries are independent: a location can be both ACTIVE and FORCEINACTIVE when
            // its status says active but its time span has not started or has ended.
            final EnumSet<MILocationStatus> status = EnumSet.noneOf(MILocationStatus.class);

            if( isActive() ) {
                status.add(MILocationStatus.ACTIVE);
            }

            // Outside the activeFrom / activeTo span (in epoch seconds) the location is forced inactive
            Long activeFrom = getActiveFrom();
            Long activeTo = getActiveTo();
            // The current time is converted to epoch seconds, with the division redone only when
            // the millisecond value changed. Both bounds are inclusive: with activeFrom 1000 and
            // activeTo 2000, seconds 1000 through 2000 are valid, and 999 or 2001 add
            // FORCEINACTIVE.
            long timeNowMillis = System.currentTimeMillis();
            if(MPLocation.cachedTimeMillis != timeNowMillis) {
                MPLocation.cachedTimeMillis = timeNowMillis;
                MPLocation.cachedEpochSeconds = timeNowMillis / 1000;
            }
            long epochNow = MPLocation.cachedEpochSeconds;
            boolean isValid = !(activeFrom != null && epochNow < activeFrom
                    || activeTo != null && epochNow > activeTo);
            if( !isValid ) {
                status.add(MILocationStatus.FORCEINACTIVE);
            }

            if (isSearchable()) {
                status.add(MILocationStatus.SEARCHABLE);
            }
            // Same mapping as updateLocationType: a null or unrecognized type becomes POI.
            final MIBaseType miBaseType;
            if (null != properties.locationType) {
                switch (properties.locationType) {
                    case "room":
                        miBaseType = MIBaseType.ROOM;
                        break;
                    case "venue":
                        miBaseType = MIBaseType.VENUE;
                        break;
                    case "area":
                        miBaseType = MIBaseType.AREA;
                        break;
                    case "building":
                        miBaseType = MIBaseType.BUILDING;
                        break;
                    case "asset":
                        miBaseType = MIBaseType.ASSET;
                        break;
                    case "floor":
                        miBaseType = MIBaseType.FLOOR;
                        break;
                    case "poi":
                    default:
                        miBaseType = MIBaseType.POI;
                        break;
                }
            } else {
                miBaseType = MIBaseType.POI;
            }

            // The center comes from getPoint, so it honours the anchor and floor, while the bounds
            // come from the geometry itself; unknown geometry types get zero coordinates for both.
            Point pos = getPoint();
            MIGeometry miGeometry;
            switch (geometry.getIType()) {
                case 0: // point
                    miGeometry = new MIGeometry( pos.toMICoordinate(), ((Point) geometry).toMIBounds() );
                    break;
                case 4: // polygon
                    miGeometry = new MIGeometry( pos.toMICoordinate(), ((PolygonGeometry) geometry).toMIBounds() );
                    break;
                case 5: // multipolygon
                    miGeometry = new MIGeometry( pos.toMICoordinate(), ((MultiPolygonGeometry) geometry).toMIBounds() );
                    break;
                default:
                    miGeometry = new MIGeometry(zeroCoordinate(), new MICoordinateBounds(zeroCoordinate(), zeroCoordinate()));
                    break;
            }

            // Floor passed to MILocation as a float: the integer floor inside a building, 0
            // outside.
            final float locationBehaviorTemporaryRelationshipToFloor = isInsideABuilding() ? floor : 0;

            final int sortIdx = this.sortOrder;

            // True only for a non-empty building name.
            boolean hasUnitName = getBuilding()!=null
                    && getBuilding()!=null
                    && !getBuilding().isEmpty();

            MILocation miLocation = new MILocation(sourceIndex, validResult, aliasStrings, categoryIndices, status, miBaseType, texts, miGeometry, locationBehaviorTemporaryRelationshipToFloor, 0, sortIdx, hasUnitName);
            dbglog.isDeveloperMode();

            // Cached until dirty bit 8 is set again, as setPosition2 does.
            cachedMiLocation = miLocation;
            dirtyFlags &= ~8;
        }
        return cachedMiLocation;
    }

    /**
     * Copies the aliases in reverse order, e.g. ["a", "b"] gives ["b", "a"]; no aliases give an
     * empty list.
     */
    private ArrayList<String> getAliasList() {
        final ArrayList<String> ln;
        final String[] aliasesKeys = getAliases();

        if (aliasesKeys != null) {
            final int cnt = aliasesKeys.length;
            ln = new ArrayList<>(cnt);
            for (int i = aliasesKeys.length - 1; i >= 0; i--) {
                ln.add(aliasesKeys[i]);
            }
        } else {
            ln = new ArrayList<>(0);
        }
        return ln;
    }

    /**
     * Maps category names to indices with LocationManager2.findIndexById, walking categoryKeys
     * backwards and skipping empty names and names that return -1.
     */
    private ArrayList<Integer> getCategoryIndices() {
        final String[] categoryArray =
            null != categoryKeys
                ? categoryKeys
                : null;
        ArrayList<Integer> catIndices;
        if(null != categoryArray) {
            int cnt = categoryArray.length;
            LocationManager2 locationManager = LocationManager2.getInstance();
            catIndices = new ArrayList<>(cnt);
            for(int i=cnt-1; i>=0; i--) {
                if(!TextUtils.isEmpty(categoryArray[i])) {
                    int e = locationManager.findIndexById(categoryArray[i]);
                    if (e != -1) {
                        catIndices.add(e);
                    }
                }
            }
        } else {
            catIndices = new ArrayList<>(0);
        }
        return catIndices;
    }

    /**
     * Replaces the geometry with the given point, optionally animated over the given duration.
     */
    final void setPosition2(Point point, int durationMS) {
        // Replaces only this geometry, so location.geometry keeps the old value. Example:
        // durationMS 500 sets pending bits 0x60 and animationDuration 500, while 0 sets only bit
        // 0x40 and a duration of 0. An attached view is told through its dirty bits 1056.
        geometry = point;

        // Mark cached point, LatLng and MILocation as dirty
        dirtyFlags |= 0xe;
        extraFlags |= 1;

        pendingFlags |= 0x40;

        if(durationMS > 0) {
            animationDuration = durationMS;
            pendingFlags |= 0x20;
        } else {
            animationDuration = 0;
        }

        if(null != view) {
            view.addDirtyFlags(1056);
        }
    }

    /**
     * Fresh (0, 0) coordinate for geometry types that toMILocation cannot map.
     */
    private static MICoordinate zeroCoordinate() {
        return new MICoordinate(0.0, 0.0);
    }

    /**
     * Developer mode prints the source Location when it has an id; otherwise this returns the
     * default Object text.
     */
    @Override
    public String toString() {
        if( dbglog.isDeveloperMode() ) {
            if( null != location && null != location.id ) {
                return location.toString();
            } else {
                return super.toString();
            }
        }
        return super.toString();
    }

    /**
     * Clears all pending requests and marks view dirty bit 4096; does nothing when no view is
     * attached.
     */
    final void resetState() {
        if (null != view) {
            pendingFlags = 0;
            view.addDirtyFlags(4096);
        }
    }

    /**
     * Source-only markers that name which flag set an int field, parameter or return value holds;
     * they add no checks at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface PropertyChangedFlags {}

    @Retention(RetentionPolicy.SOURCE)
    @interface RuntimeStatusFlags {}

    @Retention(RetentionPolicy.SOURCE)
    @interface HeldChangedPropertyFlags {}

    @Retention(RetentionPolicy.SOURCE)
    @interface HeldChangesFlags {}

    @Retention(RetentionPolicy.SOURCE)
    @interface SetupFlags {}

    @Retention(RetentionPolicy.SOURCE)
    @interface PropertyFlags {}
}
