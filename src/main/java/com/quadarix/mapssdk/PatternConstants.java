/*
 * Precompiled regular expressions and integer ranges shared across the package, so callers reuse
 * one compiled Pattern instead of compiling one on each use.
 */
package com.quadarix.mapssdk;

import android.util.Range;

import java.util.regex.Pattern;

final class PatternConstants
{
    // Using the Pattern.compile() method ahead of using the matcher saves on calculation time

    public static final Pattern objectIdPattern = Pattern.compile("[0-9a-fA-F]{24}");

    /**
     * Range bounds are inclusive at both ends, and shortIdRange lies inside validIdRange, so
     * 1,100,000 falls in both ranges while 1,300,000 falls only in validIdRange.
     */
    public static final Range<Integer> validIdRange = new Range<>(1000000, 1499999);
    public static final Range<Integer> zeroToTenRange = new Range<>(0, 10);
    public static final Range<Integer> shortIdRange = new Range<>(1000000, 1199999);


    public static final Pattern imageFilePattern = Pattern.compile("webp+|png+|jpg+|jpeg+");
    public static final Pattern namePlaceholderPattern = Pattern.compile("\\{\\{[nN]ame\\}\\}");
    public static final Pattern roomOrExternalIdPattern = Pattern.compile("\\{\\{[rR]oom[iI]d\\}\\}|\\{\\{[eE]xternal[iI]d\\}\\}");
    public static final Pattern scalePattern = Pattern.compile("[\\?\\&]{1}scale=");
    public static final Pattern integerPattern = Pattern.compile("[-]?[0-9]+");
    public static final Pattern commaPattern = Pattern.compile(",", java.util.regex.Pattern.LITERAL);
    /**
     * Matches runs of two or more whitespace characters or any run of tabs, so single spaces
     * between words do not match.
     */
    public static final Pattern whitespacePattern = Pattern.compile("\\s{2,}|\\t+");

    public static final Pattern verticalTransportPattern = Pattern.compile("steps|elevator|escalator");
    /**
     * Captures the http or https scheme and the host, up to and including the first slash that
     * follows the host.
     */
    public static final Pattern urlPattern = Pattern.compile("(http[s]?://[\\w-.]+[/])");
}
