/*
 * Callback that receives each incoming live update with its topic.
 */
package com.quadarix.livesdk;

public interface OnReceivedLiveUpdateListener {
    void onLiveUpdateReceived(LiveTopic topic, LiveUpdate update);
}
