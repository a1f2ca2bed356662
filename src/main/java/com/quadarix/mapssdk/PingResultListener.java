package com.quadarix.mapssdk;

/**
 * Receives a ping result measured in milliseconds.
 */
interface PingResultListener {
    void onPingResult(int milliseconds);
}
