/*
 * Mutable look of a series, blue with a 2-pixel line by default; drawIconInternal copies both
 * values into its paint.
 */
package com.soldario.aiCharts.Base;

import android.graphics.Color;

/**
 * Look of a series' points and lines: colour and line width.
 */
public class ChartPointAttributes {
    private int m_color = Color.BLUE;
    private float m_lineWidth = 2f;

    public int getColor() {
        return m_color;
    }

    public void setColor(int color) {
        m_color = color;
    }

    public float getLineWidth() {
        return m_lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        m_lineWidth = lineWidth;
    }
}
