/*
 * Shows the venue's map tiles on a GoogleMap as one tile overlay per zoom level, each fed by a
 * CachingTileProvider built from the venue's tile URL and the style's folder, and keeps only the
 * current zoom's overlay visible. init() must run before getInstance(); venue and mapStyle are set
 * directly on the instance. Changing the style removes every overlay and provider and rebuilds the
 * overlay for the current zoom.
 */
package com.quadarix.mapssdk;

import android.util.SparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.io.File;

final class TileOverlayManager {

    /**
     * Both maps are keyed by zoom level and cleared together in reset().
     */
    SparseArray<TileOverlay> overlays;
    SparseArray<CachingTileProvider> tileProviders;
    TileOverlay currentOverlay;
    private int zoomLevel;

    private GoogleMap map;
    private TileSize tileSize;
    private String cacheDir;

    MapStyle mapStyle;
    Venue venue;

    TileCacheStrategy cacheStrategy = TileCacheStrategy.PERSISTENT;
    static boolean initialized;

    static TileOverlayManager instance;
    private TileOverlayManager() {
        tileSize = TileSize.X1;
        overlays = new SparseArray<>();
        tileProviders = new SparseArray<>();
    }

    static TileOverlayManager getInstance () {
        if(!initialized) {
            throw new IllegalStateException("MPTileManager not initialized");
        }
        return instance;
    }

    /**
     * Each call builds a new instance with empty maps, replacing the previous one.
     */
    static void init(String cacheDir, GoogleMap map) {
        instance = new TileOverlayManager();
        instance.map = map;
        instance.cacheDir = cacheDir;
        initialized = true;
    }

    private CachingTileProvider getTileProvider(int zoom) {
        CachingTileProvider tileProvider = tileProviders.get(zoom);
        if(tileProvider == null) {
            String tilePath = venue.getTilesUrl();
            String styleId = mapStyle.getFolder();
            tileProvider = new CachingTileProvider(cacheDir, tilePath, styleId, zoom, tileSize);
            tileProviders.append(zoom, tileProvider);
        }
        return tileProviders.get(zoom);
    }

    private TileOverlay getOverlay(int zoom) {
        return overlays.get(zoom);
    }

    private TileOverlay addOverlay(CachingTileProvider tileProvider, int zIndex) {
        TileOverlayOptions overlayOptions = new TileOverlayOptions()
                .tileProvider(tileProvider)
                .zIndex(zIndex)
                .fadeIn(false);
        return map.addTileOverlay(overlayOptions);
    }

    private void reset() {
        for(int i = 0; i < overlays.size(); i++) {
            TileOverlay overlay = overlays.valueAt(i);
            overlay.clearTileCache();
            overlay.remove();
        }
        overlays.clear();
        tileProviders.clear();
        currentOverlay = null;
        clearTempCache();
        // currentOverlay is null here, so setZoomLevel does not return early and builds a fresh
        // overlay for the same zoom with the new style.
        setZoomLevel(zoomLevel);
    }

    final void setZoomLevel(int zoom) {
        if (zoom == zoomLevel && currentOverlay != null) {
            return;
        }

        TileOverlay previous = currentOverlay;
        zoomLevel = zoom;

        // With no style yet, the venue default is applied through setMapStyle(null), whose reset()
        // already creates and shows the overlay; the steps below then find it and keep it visible.
        // Without a venue default nothing is drawn.
        if (mapStyle == null) {
            if (venue == null || venue.getDefaultMapStyle() == null) {
                return;
            }
            setMapStyle(null);
        }

        TileOverlay next = getOverlay(zoom);
        if (next == null) {
            final CachingTileProvider tileProvider = getTileProvider(zoom);
            // The zoom level is also the overlay's z-index, so an overlay for zoom 18 draws above
            // one for zoom 17.
            next = addOverlay(tileProvider, zoom);
            overlays.append(zoom, next);
        }

        if (previous != null) {
            previous.setVisible(false);
        }

        next.setVisible(true);
        currentOverlay = next;
    }

    final void setMapStyle(MapStyle style) {
        if (mapStyle != null && mapStyle.equals(style)) {
            return;
        }

        if (style == null && venue != null && venue.getDefaultMapStyle() != null) {
            mapStyle = venue.getDefaultMapStyle();
        }

        // An unsupported style, or any style while venue is null, leaves mapStyle unchanged, yet
        // reset() still runs and rebuilds the overlays.
        if (venue != null && style != null) {
            if (supportsStyle(style)) {
                mapStyle = style;
            }
        }

        reset();
    }

    private boolean supportsStyle(MapStyle style) {
        if (venue != null) {
            return venue.getMapStyles().contains(style);
        }
        return false;
    }

    final void clearTempCache() {
        // Only the TEMPORARY strategy clears the tile folder; the PERSISTENT default keeps tiles
        // on disk across resets.
        if (cacheStrategy.matches(TileCacheStrategy.TEMPORARY)) {
            String tileCacheDir = cacheDir + File.separator + "tiles";
            FileCache.getInstance().clearFolder(tileCacheDir);
        }
    }

}
