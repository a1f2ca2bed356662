/*
 * Bundles what a chart type needs to draw one series: the canvas, the plot bounds and the two axes
 * whose scales map values to pixels. As a type draws, it can record hit regions paired with their
 * points; hitTest then looks up the point under a touch, checking the last-added region first.
 * IsRegionEnabled is a public flag the caller sets; this class only stores it.
 */
package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * What a chart type draws a series with: the canvas, the plot bounds, the axes, and the hit regions it collects.
 */
public class ChartRenderArgs {
    public final Canvas Canvas;
    public final Rect Bounds;
    public final ChartSeries Series;
    public final ChartAxis XAxis;
    public final ChartAxis YAxis;
    public boolean IsRegionEnabled = false;

    /**
     * m_regions and m_regionPoints are parallel: a region and its point share an index.
     */
    private final List<Region> m_regions = new ArrayList<Region>();
    private final List<ChartPoint> m_regionPoints = new ArrayList<ChartPoint>();

    public ChartRenderArgs(Canvas canvas, Rect bounds, ChartSeries series, ChartAxis xAxis, ChartAxis yAxis) {
        Canvas = canvas;
        Bounds = bounds;
        Series = series;
        XAxis = xAxis;
        YAxis = yAxis;
    }

    /** Converts a point's values into canvas coordinates within the bounds (Y grows upwards). */
    public PointF getPoint(double x, double y) {
        final ChartAxisScale xs = XAxis.getScale(), ys = YAxis.getScale();
        // fx is the fraction across the visible range. With x visible from 0 to 10, x=5 gives 0.5,
        // and with bounds 200 pixels wide starting at left 0, that is pixel 100. The visible range
        // must be non-empty, and values outside it land outside the bounds.
        final double fx = (x - xs.getVisibleMinimum()) / (xs.getVisibleMaximum() - xs.getVisibleMinimum());
        final double fy = (y - ys.getVisibleMinimum()) / (ys.getVisibleMaximum() - ys.getVisibleMinimum());
        // Y is flipped because canvas Y grows downwards: with y visible from 0 to 100 and bounds
        // from top 0 to bottom 300, y=25 gives 300 - 0.25 * 300 = 225.
        return new PointF((float) (Bounds.left + fx * Bounds.width()), (float) (Bounds.bottom - fy * Bounds.height()));
    }

    /** Adds the hit region of a point: the path, clipped to the bounds. */
    public void addRegion(Path path, Rect bounds, ChartPoint point) {
        final Region region = new Region();
        // setPath clips the path to the given bounds, so the region never reaches past that
        // rectangle.
        region.setPath(path, new Region(bounds));
        m_regions.add(region);
        m_regionPoints.add(point);
    }

    /** Gets the point whose hit region holds the canvas position, or null. */
    public ChartPoint hitTest(int x, int y) {
        // Searching from the end lets the region added last, which was drawn on top, win where
        // regions overlap.
        for (int i = m_regions.size() - 1; i >= 0; i--) {
            if (m_regions.get(i).contains(x, y)) {
                return m_regionPoints.get(i);
            }
        }
        return null;
    }
}
