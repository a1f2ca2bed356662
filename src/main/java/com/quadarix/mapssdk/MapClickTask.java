/*
 * Resolves a map tap into a location selection. run projects the tapped point to the screen and
 * converts a square around it back to a map bounding box. It keeps allowed locations on the floor
 * that lie in the box, are big enough and contain the tap, sorts them by distance, and offers them
 * to the map-click listener. The first hit goes to the selection listener only if that listener is
 * absent or returns false.
 */
package com.quadarix.mapssdk;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MapClickTask implements Runnable {

	LatLng center;
	Projection projection;
	OnLocationSelectedListener selectionListener;
    OnMapClickListener mapClickListener;
    Context context;
	int floor;
	SparseArray<MPLocation> allowedIds;

	MapClickTask(LatLng latLng, Projection proj, OnLocationSelectedListener onSelection,
                 Context context, int floor, SparseArray<MPLocation> allowedIds, OnMapClickListener mapClickListener) {

		this.center = latLng;
		this.projection = proj;
		this.selectionListener = onSelection;
		this.context = context;
		this.floor = floor;
		this.allowedIds = allowedIds;
        this.mapClickListener = mapClickListener;
	}

	@Override
	public void run() {

        if (context == null) {
            return;
        }

        android.graphics.Point coord = projection.toScreenLocation(center);

        // Half the side of the tap box, 48 scaled to pixels: 144 pixels at a 3x scale gives 72.
        // Screen y grows downward, so north-east is x plus and y minus.
        int halfEdge = DimensionConverter.scaleToPixels(48) >> 1;
        android.graphics.Point neCoord = new android.graphics.Point(coord.x + halfEdge, coord.y - halfEdge);
        android.graphics.Point swCoord = new android.graphics.Point(coord.x - halfEdge, coord.y + halfEdge);

        LatLng ne  = projection.fromScreenLocation(neCoord);
        LatLng sw = projection.fromScreenLocation(swCoord);

        if ( ne==null || sw==null ) {
            return;
        }

        MapExtend bbox = new MapExtend(sw, ne);
        List<MPLocation> locations = QuadaRix.getInstance().getLocationsWithin(bbox, floor);

        // Only locations larger than a fixed fraction of the tapped box area count as hits
        float minArea = (float)bbox.area() * 0.3402778f;

        List<MPLocation> foundLocations = new ArrayList<>(locations.size());

        if (!locations.isEmpty()) {

            int i = locations.size();
            while (--i >= 0) {

                MPLocation location = locations.get(i);

                if (allowedIds.get(location.sourceIndex) == null) {
                    continue;
                }

                // With a box area of 1.0 the threshold is about 0.34, and a big enough location
                // must still contain the tap point itself, not just overlap the box.
                if (location.getGeometryArea() > minArea) {

                    if (location.getGeometry().isInside(center)) {
                        foundLocations.add(location);
                    }
                }
            }
        }

        if (!foundLocations.isEmpty()) {

            Collections.sort(foundLocations, this::compareLocations);
        }

        // The listener gets null rather than an empty list when nothing was hit; returning true
        // from it consumes the tap.
        if ((mapClickListener == null) || (!mapClickListener.onMapClick(center, foundLocations.isEmpty() ? null : foundLocations))) {
            if (foundLocations.isEmpty()) {
                return;
            }

            MPLocation firstLocation = foundLocations.get(0);

            if (firstLocation != null) {
                selectionListener.onLocationSelected(firstLocation);
            }
        }
	}

	private int compareLocations(MPLocation a, MPLocation b) {
	    // Every found location must have PolygonGeometry, or the cast throws. All entries here
	    // already contain the tap, so the inside test ties and the nearer geometry sorts first.
	    PolygonGeometry aGeom = (PolygonGeometry)a.getGeometry();
        PolygonGeometry bGeom = (PolygonGeometry)b.getGeometry();

        boolean aInside = aGeom.isInside(center);
        boolean bInside = bGeom.isInside(center);

        if (aInside != bInside) {
            return aInside ? -1 : 1;
        }

        float aDist = aGeom.distanceFrom(center);
        float bDist = bGeom.distanceFrom(center);

        if (aDist < bDist) {

            return -1;

        } else if (aDist > bDist) {

            return 1;
        }

        return 0;
    }
}
