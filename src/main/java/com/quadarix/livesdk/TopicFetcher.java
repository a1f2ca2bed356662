/*
 * fetch makes a new LiveStateLoader on every call, passes the topic and modifiedSince through, and
 * adapts the listener with a method reference. Being final, fetch cannot be overridden.
 */
package com.quadarix.livesdk;

import com.quadarix.mapssdk.errors.MIError;

import java.util.List;

/** Fetches the current live updates of a topic (the state before the subscription delivers changes). */
class TopicFetcher {
    interface OnTopicFetchedListener {
        void onTopicFetched(List<LiveUpdate> updates, MIError error);
    }

    final void fetch(String topic, String modifiedSince, OnTopicFetchedListener listener) {
        new LiveStateLoader().fetchLiveState(topic, modifiedSince, listener::onTopicFetched);
    }
}
