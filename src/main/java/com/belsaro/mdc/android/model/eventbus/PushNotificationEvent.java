/*
 * Holds a sender string, an isTopic flag and an MdcNotificationPayload, all set by the constructor
 * and replaceable through the setters.
 */
package com.belsaro.mdc.android.model.eventbus;

import com.belsaro.mdc.android.messaging.MdcNotificationPayload;

public class PushNotificationEvent {

    private String from;
    /**
     * Defaults to false, but the constructor always assigns it.
     */
    private boolean isTopic = false;
    private MdcNotificationPayload message;

    public PushNotificationEvent(String from, boolean isTopic, MdcNotificationPayload message) {
        super();
        this.from = from;
        this.isTopic = isTopic;
        this.message = message;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public boolean isTopic() {
        return isTopic;
    }

    public void setTopic(boolean isTopic) {
        this.isTopic = isTopic;
    }

    public MdcNotificationPayload getMessage() {
        return message;
    }

    public void setMessage(MdcNotificationPayload message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // The payload prints through its own toString, and the sender is wrapped in single quotes.
        return "PushNotificationEvent{" +
                "from='" + from + '\'' +
                ", isTopic=" + isTopic +
                ", message=" + message +
                '}';
    }
}
