/*
 * One X value with any number of Y values; ChartPointDeclaration.YValueIndex tells a chart type
 * which Y value to read.
 */
package com.soldario.aiCharts.Base;

/**
 * A point of a series: one X value and one or more Y values.
 */
public class ChartPoint {
    private final double m_x;
    private final double[] m_y;

    public ChartPoint(double x, double... y) {
        m_x = x;
        // The Y array is stored as passed, so a caller that changes that array changes the point.
        m_y = y;
    }

    /** Gets the X value. */
    public double getX() {
        return m_x;
    }

    /** Gets the Y value of the specified index. */
    public double getY(int index) {
        // An index beyond the given Y values throws ArrayIndexOutOfBoundsException.
        return m_y[index];
    }
}
