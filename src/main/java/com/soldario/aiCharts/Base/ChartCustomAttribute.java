/*
 * Typed key for a per-series setting with a fallback value. ChartSeries uses the attribute object
 * itself as a map key, and since equals is not overridden, two attributes with the same name are
 * still separate keys.
 */
package com.soldario.aiCharts.Base;

/**
 * A named, typed attribute a chart type reads from its series, with the value used when the series does not set it.
 */
public class ChartCustomAttribute<T> {
    private final String m_name;
    private final T m_defaultValue;

    public ChartCustomAttribute(String name, T defaultValue) {
        m_name = name;
        m_defaultValue = defaultValue;
    }

    /** Gets the attribute's name. */
    public String getName() {
        return m_name;
    }

    /** Gets the value of a series that does not set this attribute. */
    public T getDefaultValue() {
        return m_defaultValue;
    }
}
