package com.soldario.aiCharts.Base;

/**
 * Tells which of a point's Y values a chart type plots.
 */
public class ChartPointDeclaration {
    /** Index of the Y value plotted. */
    public int YValueIndex = 0;
}
