/*
 * Plain holder for network timeouts and the base url; the fields are public and not validated.
 */
package com.quadarix.mapssdk;

/** Network settings of the SDK (QuadaRix.setNetworkOptions()). */
public class MPNetworkOptions {
    /** Connect and read timeouts in milliseconds */
    public int connectTimeout = 10000;
    /**
     * Defaults to 10000 ms, which is ten seconds.
     */
    public int readTimeout = 10000;
    /** Base url of the backend in place of https://api.quadarix.com (null: the default, or the one the gateway gave) */
    public String baseUrl;
}
