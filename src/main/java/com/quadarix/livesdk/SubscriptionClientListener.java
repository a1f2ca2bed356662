/*
 * The one listener a SubscriptionClient reports to. It repeats the callbacks of the separate
 * single-method listener interfaces and adds onSubscriptionClientStateChanged.
 */
package com.quadarix.livesdk;

import com.quadarix.mapssdk.errors.MIError;

public interface SubscriptionClientListener {
    void onTopicSubscribed(LiveTopicCriteria topic);
    void onTopicSubscribeError(MIError error, LiveTopicCriteria topic);
    void onTopicUnsubscribed(LiveTopicCriteria topic);
    void onTopicUnsubscribeError(MIError error, LiveTopicCriteria topic);
    void onSubscriptionClientStateChanged(SubscriptionClientState state);
    void onError(MIError error);
    void onLiveUpdateReceived(LiveTopic topic, LiveUpdate update);
}
