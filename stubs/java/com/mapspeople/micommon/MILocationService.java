// Stand-in for the MapsPeople micommon native library (com.mapspeople.micommon), which cannot be had:
// plain Java with only the members the quadarix SDK calls.
package com.mapspeople.micommon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Location index and search: filters by status, floor, categories, parents, area and text, orders and pages the result. */
public class MILocationService {
    private final Map<Integer, MILocation> locations = new LinkedHashMap<>();
    private final List<MILocationSource> sources = new ArrayList<>();
    private ArrayList<MIGroup> groups = new ArrayList<>();

    private final MILocationsObserver observer = new MILocationsObserver() {
        @Override
        public void onLocationsUpdated(ArrayList<MILocation> updated, MILocationSource source) {
            synchronized (locations) {
                for (MILocation l : updated) locations.put(l.id, l);
            }
        }

        @Override
        public void onLocationsDeleted(ArrayList<Integer> ids, MILocationSource source) {
            synchronized (locations) {
                for (Integer id : ids) locations.remove(id);
            }
        }
    };

    public static MILocationService create() { return new MILocationService(); }

    public void setGroups(ArrayList<MIGroup> groups) { this.groups = new ArrayList<>(groups); }

    public void registerLocationSources(ArrayList<MILocationSource> newSources) {
        for (MILocationSource s : sources) s.removeLocationsObserver(observer);
        sources.clear();
        sources.addAll(newSources);
        for (MILocationSource s : sources) s.addLocationsObserver(observer);
    }

    public ArrayList<Integer> getLocations(MIQuery query, MIFilter filter) {
        List<MILocation> all;
        synchronized (locations) {
            if (locations.isEmpty()) {
                for (MILocationSource s : sources) for (MILocation l : s.getLocations()) locations.put(l.id, l);
            }
            all = new ArrayList<>(locations.values());
        }
        String text = query.text == null ? "" : query.text.toLowerCase(Locale.ROOT).trim();
        List<String> properties = new ArrayList<>();
        for (String p : query.properties) properties.add(p.toLowerCase(Locale.ROOT));
        List<MILocation> hits = new ArrayList<>();
        for (MILocation l : all) {
            if (matches(l, filter) && (text.isEmpty() || matchesText(l, properties, text))) hits.add(l);
        }
        final MICoordinate near = query.near;
        if (near != null && (near.getLat() != 0 || near.getLng() != 0)) {
            hits.sort(Comparator.comparingDouble(l -> distance(near, l.geometry.getPosition())));
        } else {
            hits.sort(Comparator.comparingInt((MILocation l) -> l.sortIndex).thenComparing(l -> name(l)));
        }
        ArrayList<Integer> ids = new ArrayList<>();
        int end = filter.take > 0 ? Math.min(hits.size(), filter.skip + filter.take) : hits.size();
        for (int i = Math.max(0, filter.skip); i < end; i++) ids.add(hits.get(i).id);
        return ids;
    }

    private static boolean matches(MILocation l, MIFilter f) {
        if (!f.ignoreActive && (!l.status.contains(MILocationStatus.ACTIVE) || l.status.contains(MILocationStatus.FORCEINACTIVE))) return false;
        if (!f.ignoreSearchable && !l.status.contains(MILocationStatus.SEARCHABLE)) return false;
        if (f.floorRange != null && (l.floor < f.floorRange.getMin() || l.floor > f.floorRange.getMax())) return false;
        if (!f.categories.isEmpty()) {
            boolean any = false;
            for (Integer c : l.categories) any |= f.categories.contains(c);
            if (!any) return false;
        }
        if (!f.parents.isEmpty() && !f.parents.contains(l.parentId)) return false;
        MICoordinate p = l.geometry.getPosition();
        if (!f.bounds.isEmpty() && !f.bounds.contains(p)) return false;
        return f.geometry.getBounds().isEmpty() || f.geometry.getBounds().contains(p);
    }

    private boolean matchesText(MILocation l, List<String> properties, String text) {
        for (MITextProperty t : l.texts) {
            if (t.value != null && properties.contains(t.name.toLowerCase(Locale.ROOT)) && t.value.toLowerCase(Locale.ROOT).contains(text)) return true;
        }
        for (String alias : l.aliases) if (alias.toLowerCase(Locale.ROOT).contains(text)) return true;
        for (MIGroup g : groups) {
            if (!l.categories.contains(g.id) && l.parentId != g.id) continue;
            for (MITextProperty t : g.names) if (t.value != null && t.value.toLowerCase(Locale.ROOT).contains(text)) return true;
        }
        return false;
    }

    private static String name(MILocation l) {
        for (MITextProperty t : l.texts) if ("name".equals(t.name) && t.value != null) return t.value;
        return "";
    }

    static double distance(MICoordinate a, MICoordinate b) {
        double dLat = Math.toRadians(b.getLat() - a.getLat()), dLng = Math.toRadians(b.getLng() - a.getLng());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.getLat())) * Math.cos(Math.toRadians(b.getLat())) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000.0 * 2 * Math.asin(Math.sqrt(h));
    }
}
