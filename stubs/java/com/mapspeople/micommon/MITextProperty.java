// Stand-in for the MapsPeople micommon native library (com.mapspeople.micommon), which cannot be had:
// plain Java with only the members the quadarix SDK calls.
package com.mapspeople.micommon;

public class MITextProperty {
    final String language, name, value;
    public MITextProperty(String language, String name, String value) { this.language = language; this.name = name; this.value = value; }
    public String getName() { return name; }
    public String getValue() { return value; }
}
