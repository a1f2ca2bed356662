/*
 * Callback for a confirmed unsubscribe, with its criteria.
 */
package com.quadarix.livesdk;

public interface OnTopicUnsubscribedListener {
    void onTopicUnsubscribed(LiveTopicCriteria topic);
}
