/*
 * Reorders a gateway's backend urls by measured latency. sortGateways starts a ping chain for
 * every url at once, and pingGateway keeps calling UrlClient.ping and adding each delay to the
 * url's GatewayPing until its pingCount exceeds 3. Each finished url joins a shared list, and the
 * callback that completes the list sorts it, writes the urls back into config.backendUrls and
 * notifies the listener with null.
 */
package com.quadarix.mapssdk;

import java.util.ArrayList;
import java.util.Collections;

final class BackendSelector {
    static void sortGateways(GatewayConfig config, OnResultReadyListener listener) {
        if (dbglog.isDeveloperMode()) {
            dbglog.LogI("BackendSelector", "Sorting MPGateway urls");
        }

        String[] backendUrls = config.backendUrls;
        int urlCount = backendUrls.length;

        ArrayList<GatewayPing> response = new ArrayList<>(urlCount);

        for (String backendUrl : backendUrls) {
            GatewayPing ping = new GatewayPing(backendUrl);
            BackendSelector.pingGateway(ping, error -> {
                response.add(ping);
                // Only the callback that brings the list up to the url count does the sort and
                // write-back; with an empty url array no callback runs.
                if (response.size() == urlCount) {
                    Collections.sort(response, GatewayPing::compareByPing);
                    String[] ordered = new String[response.size()];
                    for (int j = 0; j < response.size(); j++) {
                        ordered[j] = response.get(j).url;
                    }

                    config.backendUrls = ordered;

                    if (dbglog.isDeveloperMode()) {
                        dbglog.LogI("BackendSelector", "Finished sorting urls");
                    }

                    listener.onResultReady(null);
                }
            });
        }
    }

    private static void pingGateway(GatewayPing ping, OnResultReadyListener listener) {
        if (ping.pingCount <= 3) {
            UrlClient.ping(ping.url, ping1 -> recordPing(ping, listener, ping1));
        } else {
            listener.onResultReady(null);
        }
    }

    private static void recordPing(GatewayPing ping, OnResultReadyListener listener, int ping1) {
        ping.totalPing += ping1;
        ping.pingCount++;

        pingGateway(ping, listener);
    }
}
