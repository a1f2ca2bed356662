/*
 * Gives a chart axis its scale; ChartRenderArgs reads the visible range through getScale when it
 * maps values onto the canvas.
 */
package com.soldario.aiCharts.Base;

/**
 * An axis of a chart area, with its scale.
 */
public class ChartAxis {
    private final ChartAxisScale m_scale;

    public ChartAxis(ChartAxisScale scale) {
        m_scale = scale;
    }

    public ChartAxisScale getScale() {
        return m_scale;
    }
}
