/*
 * Event for one received message. The topic is normalised so it is never null. The data map is
 * stored as passed, without a copy, so it may be null.
 */
package com.belsaro.mdc.android.model.eventbus;

import java.util.Map;

/**
 * A push message received on a topic: the sender/topic it came from and its data.
 */
public class MessageTopicEvent {

	private String mTopic;
	private Map<String, String> mData;

	public MessageTopicEvent(String topic, Map<String, String> data) {
		mTopic = (topic != null) ? topic : "";
		mData = data;
	}

	public String getTopic() {
		return mTopic;
	}

	public Map<String, String> getData() {
		return mData;
	}

	@Override
	public String toString() {
		return "MessageTopicEvent [topic=" + mTopic + ", data=" + mData + "]";
	}

}
