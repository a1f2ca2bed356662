/*
 * Keeps the in-memory display rules for locations and loads their icons. loadFromSolution turns
 * each type of the loaded solution into a new rule, or refreshes the existing one, and queues icon
 * URLs in pendingIcons. loadIcons then fetches those URLs asynchronously, and onIconsLoaded
 * attaches the bitmaps to the rules. One read/write lock guards store, pendingIcons and
 * locationRuleNames, while the destroyed flag lets the asynchronous steps stop early. Lookups
 * resolve a location's rule by its mapped rule name or, when no name is mapped, by its type name.
 */
package com.quadarix.mapssdk;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.quadarix.mapssdk.errors.MIError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

final class DisplayRuleManager {

    final static String logTag = "p";

    /**
     * Management of display rules, their icons and location to rule relationships.
     * Can be used to determine which rule is used by any particular location.
     */

    final AtomicBoolean destroyed = new AtomicBoolean();


    /**
     * The write lock covers changes to the store and the read lock covers lookups;
     * loadFromSolution and onIconsLoaded call their listener only after releasing it.
     */
    final ReadWriteLock lock = new ReentrantReadWriteLock();

    DisplayRuleStore store = new DisplayRuleStore();
    /**
     * Maps an icon URL to the rule requests waiting on it; rules sharing a URL share one entry, so
     * that image is fetched once.
     */
    HashMap<String, List<IconRequest>> pendingIcons = new HashMap<>();
    /**
     * Maps a location's sourceIndex to the name of the rule assigned to it; findRuleForLocation
     * reads it first.
     */
    HashMap<Integer, String> locationRuleNames = new HashMap<>();


    /**
     * Reports error 20 through the listener when no solution or no types are loaded, and null on
     * success.
     */
    final void loadFromSolution(final OnResultReadyListener listener) {

        // Update the display rules from the solution's types
        List<POIType> types = null;
        // The types of the loaded solution drive every rule created or updated below.
        Solution solution = QuadaRix.peekInstance().getSolutionLoaded();
        if (solution != null) {
            types = solution.getTypes();
        }

        if (types != null) {
            lock.writeLock().lock();
            try {
                final DisplayRuleStore ruleStore = store;
                // Collects only newly created rules; existing rules are changed in place and are
                // not merged again.
                ArrayList<LocationDisplayRule> rules = new ArrayList<>(types.size());
                String name;
                int clusteringId;
                // Icon sizes are scaled by the screen density as well as by imageScale.
                float dsty = DeviceSettings.getDensity();

                int pos = 0;
                ImageSize ims;
                for (POIType t : types) {
                    // pos is 1-based and serves as the default cluster id.
                    pos++;
                    name = t.name;
                    DisplayRule dr = t.getDisplayRule();

                    // Rules are matched by type name; a miss creates a new rule.
                    LocationDisplayRule d = ruleStore.findRule(name);

                    if (d == null) {
                        // create new display rule and add
                        String str = dr.label;
                        LocationDisplayRule.Builder drb = new LocationDisplayRule.Builder(name)
                                .setZoomLevelOn(dr.getZoomFrom())
                                .setZoomLevelOff(dr.getZoomTo())
                                .setLabel (str)
                                .setVisible(dr.isVisible())
                                .setDisplayRank(dr.displayRank)
                                .setLocationClusterId(dr.clusteringId != -10000 ? dr.clusteringId : pos);

                        // Icon and label visibility are set only when the rule data defines them;
                        // otherwise the builder's defaults stay.
                        if (dr.iconVisible != null) {
                            drb.setShowIcon(dr.iconVisible);
                        }
                        if (dr.labelVisible != null) {
                            drb.setShowLabel(dr.labelVisible);
                        }

                        int w = 0, h = 0;
                        boolean validDim = false;
                        IconRequest icr = new IconRequest(name);
                        ims = dr.imageSize; 

                        Float scale = dr.imageScale;
                        // Example: imageSize 24x24, imageScale 1.5 and density 2.0 give scale 3.0
                        // and a 72x72 icon request; the int cast truncates.
                        if (ims != null) {
                            if (scale == null) {
                                scale = 1.0f;
                            }
                            scale *= dsty;
                            w = (int) (ims.width * scale);
                            h = (int) (ims.height * scale);
                            validDim = true;
                            icr.width = w;
                            icr.height = h;
                            icr.hasImageSize = true;
                        }

                        String url = dr.icon;
                        if (url != null) {
                            // Without an image size, a URL whose last segment is transparent.png
                            // (in any case) is dropped, leaving the rule without an icon. With a
                            // size, the URL is instead rewritten for the combined scale.
                            if (!validDim) {
                                final String IMG_NAME = "transparent.png";
                                int iPos = url.lastIndexOf('/');
                                String tmp = url.substring(iPos + 1);
                                if (tmp.equalsIgnoreCase(IMG_NAME)) {
                                    // this is a "transparent.png" icon which generally means no icon has been defined
                                    url = null;
                                }
                            } else {
                                url = Utils.scaleIconUrl(url, scale);
                            }
                        } else {
                            // With no icon in the rule data, the type's own icon is used
                            // unchanged, with no transparent.png check and no scaling.
                            url = t.getIcon();
                        }

                        if (url != null) {
                            // Only non-empty URLs pass this check.
                            Preconditions.checkArgument((url != null && !url.isEmpty()), "Expected a valid String");
                            drb.iconUrl = url;
                            drb.iconBitmap = null;
                            // The bitmap is left null here; onIconsLoaded fills it in later and
                            // sets bit 4096 again once a bitmap arrives.
                            drb.setFlags(4096);
                            drb.clearFlags(2);
                        }

                        drb.setPolygonDisplayRule(dr.polygonDisplayRule);

                        rules.add(drb.build());

                        // Queues the request under its URL, appending to the list when another
                        // rule already uses that URL.
                        if (url != null) {
                            List<IconRequest> reqList = pendingIcons.get(url);
                            if (reqList == null) {
                                reqList = new ArrayList<>();
                            }
                            reqList.add(icr);
                            pendingIcons.put(url, reqList);
                        }
                    } else {
                        // For an existing rule, fields are overwritten from the current rule data,
                        // but its icon and any pending icon requests are left as they are.
                        clusteringId = dr.clusteringId != -10000 ? dr.clusteringId : pos;

                        // update existing rule
                        if (dbglog.isDeveloperMode() && !d.name.equals(t.name)) {
                            dbglog.Assert(false, "Edited name not the same");
                        }

                        dr = t.getDisplayRule();

                        if (dr.isVisible()) {
                            d.setFlags(2);
                        } else {
                            d.clearFlags(2);
                        }

                        d.zoomFrom = dr.getZoomFrom();
                        d.zoomTo = dr.getZoomTo();
                        // An empty label is stored as null, which keeps flag 4 cleared below.
                        d.label = (!TextUtils.isEmpty(dr.label)) ? dr.label: null;
                        d.polygonDisplayRule = dr.getPolygonDisplayRule();
                        d.clusterId = (clusteringId);
                        d.displayRank = dr.displayRank;
                        // Flag 4 is recomputed: it is set only for a non-null label whose
                        // labelVisible is not false.
                        d.clearFlags(4);

                        if (d.label != null) {
                            boolean vsblLabel = true;
                            if (dr.labelVisible != null && !dr.labelVisible) {
                                vsblLabel = false;
                            }
                            if (vsblLabel) {
                                d.setFlags(4);
                            }
                        }

                        // When neither bit 4 nor bit 8 remains set, bit 2 is cleared even for a
                        // visible rule; for example, a visible rule without a label and with bit 8
                        // clear ends with bit 2 off.
                        if ((d.flags & 0xc) == 0) {
                            d.clearFlags(2);
                        }
                    }
                }

                if (!rules.isEmpty()) {
                    // New rules go in with mergeRules(..., false), whereas addRules passes true.
                    ruleStore.mergeRules(rules, false);
                }
            } finally {
                lock.writeLock().unlock();
            }

            // Called after the write lock is released, so the callback can take the lock again.
            if (listener != null) {
                listener.onResultReady(null);
            }
        } else {
            if (listener != null) {
                listener.onResultReady(new MIError(20, "Unknown internal error while reading solution data"));
            }
        }

    }

    /**
     * Loads the icons of the pending display rules.
     *
     * @param listener
     */
    final void loadIcons(final OnResultReadyListener listener) {
        // Under the read lock, copies the non-empty URLs and reads destroyed, so the asynchronous
        // load works on a snapshot.
        lock.readLock().lock();
        List<String> urlList;
        boolean exit_early;

        try {
            if (pendingIcons == null) {
                if (listener != null) {
                    listener.onResultReady(new MIError(20, "MapControl.addDisplayRules() displayRules is null"));
                }
                return;
            } else {
                if (!pendingIcons.isEmpty()) {
                    // prepare url list
                    urlList = new ArrayList<>(pendingIcons.size());
                    for (String key : pendingIcons.keySet()) {
                        if (key != null && !key.isEmpty()) {
                            urlList.add(key);
                        }
                    }
                } else {
                    urlList = null;
                }
            }
            exit_early = destroyed.get();
        } finally {
            lock.readLock().unlock();
        }

        // Check if we have been destroyed from another thread.
        if (exit_early) {
            return;
        }

        // The rule index is captured now, so icons are applied to the rules in the index that was
        // current when the load started, even if store is replaced in the meantime.
        final IdGenerator displayRules = store.ruleIndex;

        if (urlList != null) {
            final DisplayRuleManager manager = this;
            // The callback hands the captured index, the listener, the loaded images and any load
            // error to onIconsLoaded.
            MPImageProvider.get().loadImagesAsync(urlList, (cache, error) -> manager.onIconsLoaded(displayRules, listener, cache, error));
        } else {
            // Having nothing pending counts as success, so the listener gets null immediately.
            if (listener != null) {
                listener.onResultReady(null);
            }
        }
    }


    /**
     * An error passed in from the image loader overrides the per-URL result. Otherwise error 4002
     * is reported only when some pending URL is missing from the cache, and null is reported in
     * all other cases, including a null cache.
     */
    private void onIconsLoaded(final IdGenerator displayRules, final OnResultReadyListener listener,
                               final HashMap<String, MPImageBatchItem> cache, final MIError mpError) {

        // Check if we have been destroyed from another thread.
        if (destroyed.get()) {
            return;
        }

        boolean invokeListener = true;
        MIError error = null;
        boolean errorFound = false;
        StringBuilder sb = null;

        // A null cache skips every rule update, so the outcome then depends only on mpError.
        if (cache != null) {
            // Check if we have been destroyed from another thread.
            if (destroyed.get()) {
                return;
            }
            int iconSize = LocationDisplayRule.getDefaultIconSize();

            // The placeholder is built at most once per call, from defaultIcon at the default
            // square icon size, and is shared by every URL whose item has no bitmap.
            Bitmap defaultDisplayRuleBitmap = null;

            // loop through urls in case multiple display rules share the same icon
            lock.readLock().lock();
            try {
            for (Map.Entry<String, List<IconRequest>> pendingRuleMap : pendingIcons.entrySet()) {
                String cacheKey = pendingRuleMap.getKey();
                List<IconRequest> iconRequests = pendingRuleMap.getValue();

                // Images are looked up by the same URL key used in pendingIcons.
                MPImageBatchItem imgItem = cache.get(cacheKey);
                if (imgItem != null) {
                    Bitmap b;

                    // Without a bitmap, use the default placeholder image
                    if (imgItem.getBitmap() == null) {
                        if (defaultDisplayRuleBitmap == null) {
                            defaultDisplayRuleBitmap = BitmapUtils2.createBitmap(DisplayRuleStore.defaultIcon, 0, iconSize, iconSize, true);
                        }
                        b = defaultDisplayRuleBitmap;
                    }
                    else {
                        b = imgItem.getBitmap();
                    }

                    // Applies every request of this URL; requests whose rule name is no longer in
                    // the captured index are skipped.
                    for (int i = iconRequests.size() - 1; i >= 0; i--) {
                        IconRequest iconRequest = iconRequests.get(i);
                        LocationDisplayRule drule = displayRules.getRule(iconRequest.ruleName);
                        if (drule != null) {
                            int width = iconRequest.width;
                            int height = iconRequest.height;

                            if (b != null) {
                                // Set the deferred icon on the rule
                                if (width == 0 || height == 0) {
                                    drule.getDeferredIcon().setBitmap(b);
                                } else  {
                                    drule.getDeferredIcon().setScaledBitmap(b, width, height);
                                }
                                // Success sets bit 4096 and clears bit 2048. A null bitmap instead
                                // clears both bits (6144 = 4096 + 2048) and sets 2048.
                                drule.setFlags(4096);
                                drule.clearFlags(2048);
                            } else {
                                if (dbglog.isDeveloperMode()) {
                                    dbglog.LogW(LocationDisplayRule.logTag, "setDeferredIcon: bitmap is NULL");
                                }
                                drule.clearFlags(6144);
                                drule.setFlags(2048);
                            }
                        }
                    }
                } else {
                    // A URL absent from the cache marks the whole load as failed; in developer
                    // mode each affected rule name and URL is added to the error text.
                    if (dbglog.isDeveloperMode()) {
                        if (sb == null) {
                            sb = new StringBuilder();
                        }

                        int size = iconRequests.size();
                        for (int i = 0; i < size; i++) {
                            IconRequest iconRequest = iconRequests.get(i);
                            sb.append("\nDisplayRule Name: ");
                            sb.append(iconRequest.ruleName);
                            sb.append(", URL: ");
                            sb.append(cacheKey);
                        }
                    }
                    errorFound = true;
                }
            }
            } finally {
                lock.readLock().unlock();
            }

            // Check if we have been destroyed from another thread.
            if (destroyed.get()) {
                invokeListener = false;
            }
        }

        // Skipped when destroyed was set while the rules were being updated.
        if (invokeListener && listener != null) {
            final String defaultMsg = "MapControl: Error loading display rule icons";
            if (mpError == null) {
                String message = defaultMsg;
                if (dbglog.isDeveloperMode() && errorFound) {
                    message = defaultMsg + ((sb != null)? sb : "");;
                }

                if (errorFound) {
                    error = new MIError(4002, message);
                }
            } else {
                error = mpError;
            }
            listener.onResultReady(error);
        }
    }

    /**
     * Gets a dynamic non permanent list of current display rules.
     * @return List of DisplayRule objects.
     */
    final List<LocationDisplayRule> getDisplayRules() {
        lock.readLock().lock();
        try {
            return Utils.asList(store.getAllRules());
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Gets the default display rule, creating it if needed.
     * @return the default rule.
     */
    final LocationDisplayRule getDefaultDisplayRule() {
        LocationDisplayRule r;
        lock.readLock().lock();
        try {
            // Created lazily and kept in store.defaultRule, so later calls return the same
            // instance. It is a rule named sdk_default_displayrule whose parent is a rule of the
            // same name that inherits from store.baseRule.
            r = store.defaultRule;
            if (r == null) {
                LocationDisplayRule drParent = new LocationDisplayRule("sdk_default_displayrule", store.baseRule);
                r = new LocationDisplayRule("sdk_default_displayrule", drParent);
                store.defaultRule = r;
            }
        } finally {
            lock.readLock().unlock();
        }
        return r;
    }


    /**
     * Find the display rule with the given name persisted in the store.
     * @param name Display rule name
     * @return the First rule found for the given name, if not found null is returned.
     */
    final LocationDisplayRule getDisplayRuleByName(String name) {
        lock.readLock().lock();
        try {
            return store.findRule(name);
        } finally {
            lock.readLock().unlock();
        }

    }

    /**
     * Attempts to remove the given display rule from the store.
     * @param dRule The LocationDisplayRule object to remove
     * @return true if the rule was removed otherwise false
     */
    final boolean removeRule(LocationDisplayRule dRule) {
        // Null input returns false; the store is marked changed only when the rule set actually
        // removed the rule.
        boolean removed = false;

        lock.writeLock().lock();
        try {
            final DisplayRuleStore ruleStore = store;
            if (dRule != null) {
                removed = ruleStore.getRuleSet().removeRule(dRule);
                if (removed) {
                    ruleStore.setChanged(true);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }

        return removed;
    }


    /**
     * Adds rules to the persisted in-memory-store.
     * @param displayRules List of user defined rules
     * @return the result of merging the rules into the store.
     */
    final boolean addRules(List<LocationDisplayRule> displayRules) {
        // Returns whatever mergeRules reports; the merge runs with true, unlike the merge in
        // loadFromSolution.
        boolean merged = false;

        // lock the store so that merge works on consistent data
        lock.writeLock().lock();

        try {
            merged = store.mergeRules(displayRules, true);
        } finally {
            lock.writeLock().unlock();
        }

        return merged;
    }

    /**
     * Static passthroughs to LocationDisplayRule's flag checks; they take no lock.
     */
    static boolean isFlagSet(int flag) {
        return LocationDisplayRule.isFlagSet(flag);
    }
    static boolean isOptionSet(int optionGroupFlag) {
        return LocationDisplayRule.isOptionSet(optionGroupFlag);
    }

    final boolean hasLocationRule(int id) {
        lock.readLock().lock();
        try {
            // True only when a non-null rule name is mapped to this location id.
            boolean has = locationRuleNames.get(id) != null;
            return has;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Retrieves the matching rule based on the location's rule name, or rule lookup via type-name.
     * @param location Location
     * @return first matched LocationDisplayRule or null if no matching rule is found.
     */
    final LocationDisplayRule getRuleForLocation(MPLocation location) {
        LocationDisplayRule result = null;

        lock.readLock().lock();
        try {
            result = findRuleForLocation(location);
        } finally {
            lock.readLock().unlock();
        }
        return result;
    }

    /**
     * Not locked; callers must hold the lock.
     * @param location
     * @return
     */
    private final LocationDisplayRule findRuleForLocation(MPLocation location) {
        // Locations are mapped by sourceIndex, not by locationId.
        final int locationId = location.sourceIndex;

        LocationDisplayRule d = null;

        // get display rule by name
        String drName = locationRuleNames.get(locationId);

        // A mapped name is looked up in store, then in its rule set, then in the rule index,
        // stopping at the first hit; a location with a mapping never falls back to its type.
        if (drName != null) {
            d = store.getRule(drName);

            if (d == null) {
                d = store.getRuleSet().getRule(drName);
                if (d == null) {
                    d = store.ruleIndex.getRule(drName);
                }
            }
        }
        else if (!location.hasImageSize()) {
            final String typeName = location.getType();
            d = store.findRule(typeName);
        }

        return d;
    }

    /**
     * Retrieves the matching rules for the given locations.
     * Locations without a matching rule are left out.
     * @param locations List of locations that has a displayrule applied to it
     * @return List of unique locationId / DisplayRule mappings found in the given location list.
     */
    final HashMap<String, LocationDisplayRule> getRulesForLocations(final List<MPLocation> locations) {
        HashMap<String, LocationDisplayRule> result = null;

        lock.readLock().lock();
        try {
            // Keyed by locationId: an empty list gives an empty map, and a repeated id keeps the
            // rule of its last occurrence.
            result = new HashMap<>();
            for (MPLocation location : locations) {
                LocationDisplayRule rule = findRuleForLocation(location);
                if (rule != null) {
                    result.put(location.locationId, rule);
                }
            }

        } finally {
            lock.readLock().unlock();
        }

        return result;
    }
}
