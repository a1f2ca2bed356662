/*
 * Base class for chart types: each type names itself, draws a series from ChartRenderArgs and
 * draws a legend icon. Shared helpers draw a zig-zag icon path and binary-search the X-sorted
 * array from ChartSeries.getPointsCache for the visible slice. getVisibleFrom is run first, and
 * its result is passed to getVisibleTo as the start.
 */
package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * Base of the chart types: draws a series, and its icon for legends.
 */
public abstract class ChartType {
    /** Paint the icons are drawn with; its colour and width are taken from the point attributes. */
    protected final Paint m_iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Gets the name of the chart type. */
    public abstract String getName();

    /** Draws the series of the render arguments. */
    public abstract void draw(ChartRenderArgs args);

    /** Draws the icon of the type, in the look of the attributes, within the bounds. */
    protected abstract void drawIcon(Canvas canvas, Rect bounds, ChartPointAttributes attributes);

    /** Draws a rising zig-zag line across the bounds, filling the area below it when asked to. */
    protected static void drawIconInternal(Canvas canvas, Rect bounds, ChartPointAttributes attributes, Paint paint, boolean fill) {
        final Path path = new Path();
        // For bounds 0,0,30,30 the path runs (0,30), (10,10), (20,20), (30,0): up, down, then up
        // to the top-right corner.
        path.moveTo(bounds.left, bounds.bottom);
        path.lineTo(bounds.left + bounds.width() / 3f, bounds.top + bounds.height() / 3f);
        path.lineTo(bounds.left + bounds.width() * 2f / 3f, bounds.top + bounds.height() * 2f / 3f);
        path.lineTo(bounds.right, bounds.top);
        // The paint passed in is changed in place: its colour, width and style are left as this
        // icon set them.
        paint.setColor(attributes.getColor());
        paint.setStrokeWidth(attributes.getLineWidth());
        if (fill) {
            // Closing through the bottom-right corner back to the start turns the line into an
            // area under the zig-zag.
            path.lineTo(bounds.right, bounds.bottom);
            path.close();
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }
        canvas.drawPath(path, paint);
    }

    /** Gets the index of the first point (points ordered by X) at or after the visible minimum; maxX when none. */
    protected static int getVisibleFrom(ChartPoint[] points, double minVal, double maxVal, int minX, int maxX) {
        // Lower-bound search over [minX, maxX): the first index whose X is at least minVal. For X
        // values 1, 3, 5, 7 with minVal 4, mid 2 (X 5) sets hi to 2 and mid 1 (X 3) sets lo to 2,
        // so the result is 2.
        int lo = minX, hi = maxX;
        while (lo < hi) {
            // The unsigned shift halves the sum correctly even if lo + hi overflows int.
            final int mid = (lo + hi) >>> 1;
            if (points[mid].getX() < minVal) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /** Gets the index of the last point at or before the visible maximum, not below start. */
    protected static int getVisibleTo(ChartPoint[] points, double minVal, double maxVal, int start, int maxX) {
        // Searches the index range [start, maxX], with maxX itself included, for the last X that
        // is at most maxVal; if none qualifies, start is returned.
        int lo = start, hi = maxX;
        while (lo < hi) {
            // Rounding mid up ensures that lo = mid always moves forward; rounding down would loop
            // forever when hi = lo + 1. For X values 1, 3, 5, 7 with start 2, maxX 3 and maxVal 6,
            // mid 3 (X 7) sets hi to 2, so the result is 2.
            final int mid = (lo + hi + 1) >>> 1;
            if (points[mid].getX() > maxVal) {
                hi = mid - 1;
            } else {
                lo = mid;
            }
        }
        return lo;
    }
}
