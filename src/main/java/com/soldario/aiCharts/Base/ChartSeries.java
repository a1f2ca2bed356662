/*
 * A series of points drawn by one chart type. getPointsCache gives the points sorted by X, which
 * the binary searches in ChartType rely on. The series also owns its point declaration and look. A
 * map of custom attributes falls back to each attribute's default value.
 */
package com.soldario.aiCharts.Base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A series of points drawn by a chart type.
 */
public class ChartSeries {
    private final ChartType m_type;
    private final List<ChartPoint> m_points = new ArrayList<ChartPoint>();
    private final ChartPointDeclaration m_pointDeclaration = new ChartPointDeclaration();
    private final ChartPointAttributes m_pointAttributes = new ChartPointAttributes();
    private final Map<ChartCustomAttribute<?>, Object> m_attributes = new HashMap<ChartCustomAttribute<?>, Object>();

    public ChartSeries(ChartType type) {
        m_type = type;
    }

    public ChartType getType() {
        return m_type;
    }

    /** Gets the points of the series, in the order added. */
    public List<ChartPoint> getPoints() {
        // The live list: changes to it show up in the next getPointsCache call.
        return m_points;
    }

    /** Gets the points ordered by X, as chart types read them. */
    public ChartPoint[] getPointsCache() {
        // A new array is built and sorted on every call, so callers should keep the result rather
        // than call this once per point.
        ChartPoint[] cache = m_points.toArray(new ChartPoint[0]);
        Arrays.sort(cache, new Comparator<ChartPoint>() {
            @Override
            public int compare(ChartPoint a, ChartPoint b) {
                // Arrays.sort on objects is stable, so points with equal X keep the order in which
                // they were added.
                return Double.compare(a.getX(), b.getX());
            }
        });
        return cache;
    }

    public ChartPointDeclaration getPointDeclaration() {
        return m_pointDeclaration;
    }

    public ChartPointAttributes getPointAttributes() {
        return m_pointAttributes;
    }

    /** Gets the series' value of an attribute, or the attribute's default. */
    @SuppressWarnings("unchecked")
    public <T> T getAttribute(ChartCustomAttribute<T> attribute) {
        // containsKey is checked instead of null, so an attribute set explicitly to null returns
        // null, not its default.
        return m_attributes.containsKey(attribute) ? (T) m_attributes.get(attribute) : attribute.getDefaultValue();
    }

    public <T> void setAttribute(ChartCustomAttribute<T> attribute, T value) {
        m_attributes.put(attribute, value);
    }
}
