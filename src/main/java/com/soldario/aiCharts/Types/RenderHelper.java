/*
 * Draws stroked paths onto the canvas carried by a ChartRenderArgs, confined to its Bounds. Calls
 * must come in the order begin, then drawPath any number of times, then finish. The save in begin
 * and the restore in finish bracket the clip so it does not outlive the series.
 */
package com.soldario.aiCharts.Types;

import android.graphics.Paint;
import android.graphics.Path;

import com.soldario.aiCharts.Base.ChartPointAttributes;
import com.soldario.aiCharts.Base.ChartRenderArgs;
import com.soldario.aiCharts.Base.ChartSeries;

/**
 * Draws the lines of a series on the canvas of the render arguments, clipped to their bounds.
 */
public class RenderHelper {
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ChartRenderArgs m_args;

    /** Starts drawing with the render arguments: saves the canvas and clips it to the bounds. */
    public void begin(ChartRenderArgs args) {
        m_args = args;
        args.Canvas.save();
        args.Canvas.clipRect(args.Bounds);
    }

    /** Draws the path as a line in the series' colour and width. */
    public void drawPath(Path path, ChartSeries series) {
        final ChartPointAttributes attributes = series.getPointAttributes();
        // Style, colour and width are set on every call because the one Paint is shared by all
        // series and would otherwise keep the previous series' settings.
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setColor(attributes.getColor());
        m_paint.setStrokeWidth(attributes.getLineWidth());
        m_args.Canvas.drawPath(path, m_paint);
    }

    /** Ends drawing: restores the canvas. */
    public void finish() {
        m_args.Canvas.restore();
        // Clearing the arguments means a drawPath or finish without a new begin fails with a
        // NullPointerException.
        m_args = null;
    }
}
