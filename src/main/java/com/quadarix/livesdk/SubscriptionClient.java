/*
 * Contract of a live-data transport. The caller connects, then subscribes or unsubscribes with
 * topic criteria. Outcomes and incoming updates are reported to the SubscriptionClientListener set
 * on it, and every operation may throw. hasClient is visible only inside the package.
 */
package com.quadarix.livesdk;

/** A client of the live data service that subscribes to topics and receives their updates */
public abstract class SubscriptionClient {
    public abstract void connect(boolean clean) throws Exception;
    public abstract void disconnect() throws Exception;
    public abstract void subscribeTopic(LiveTopicCriteria topicCriteria) throws Exception;
    public abstract void unsubscribeTopic(LiveTopicCriteria topicCriteria) throws Exception;
    public abstract void setSubscriptionListener(SubscriptionClientListener listener);
    public abstract SubscriptionClientListener getSubscriptionListener();
    public abstract boolean isConnected();
    abstract boolean hasClient();
}
