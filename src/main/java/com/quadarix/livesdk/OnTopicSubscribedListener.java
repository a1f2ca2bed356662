/*
 * Callback for a confirmed subscription, with its criteria.
 */
package com.quadarix.livesdk;

public interface OnTopicSubscribedListener {
    void onTopicSubscribed(LiveTopicCriteria topic);
}
