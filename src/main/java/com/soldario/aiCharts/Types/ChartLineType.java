package com.soldario.aiCharts.Types;

import com.soldario.aiCharts.Base.ChartCustomAttribute;

/**
 * The line chart type's attributes, which the spline type shares.
 */
public class ChartLineType {
    /**
     * Sets the hit-region radius, in pixels, around each point of the chart series.
     **/
    public static final ChartCustomAttribute<Integer> HIT_RADIUS = new ChartCustomAttribute<Integer>("line-hit-radius", 10); //$NON-NLS-1$
}
