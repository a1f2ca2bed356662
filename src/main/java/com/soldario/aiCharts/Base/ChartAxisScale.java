/*
 * Visible value range of an axis, fixed once it is constructed; ChartRenderArgs.getPoint maps the
 * minimum to one plot edge and the maximum to the other.
 */
package com.soldario.aiCharts.Base;

/**
 * The value range of an axis that is visible.
 */
public class ChartAxisScale {
    private double m_visibleMinimum;
    private double m_visibleMaximum;

    public ChartAxisScale(double visibleMinimum, double visibleMaximum) {
        m_visibleMinimum = visibleMinimum;
        m_visibleMaximum = visibleMaximum;
    }

    public double getVisibleMinimum() {
        return m_visibleMinimum;
    }

    public double getVisibleMaximum() {
        return m_visibleMaximum;
    }
}
