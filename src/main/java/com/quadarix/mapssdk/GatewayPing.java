/*
 * Adds up the ping times for one backend url so that urls can be ranked by average ping.
 */
package com.quadarix.mapssdk;

/** Ping results of one backend url */
final class GatewayPing {
    final String url;
    int pingCount;
    int totalPing;

    GatewayPing(String url) {
        this.url = url;
    }

    /** Lower average ping first */
    static int compareByPing(GatewayPing a, GatewayPing b) {
        // Math.max(1, ...) avoids dividing by zero, so a url with no pings averages totalPing. For
        // example, 300 over 3 (100) sorts before 150 over 1 (150).
        return Double.compare(a.totalPing / (double) Math.max(1, a.pingCount), b.totalPing / (double) Math.max(1, b.pingCount));
    }
}
