/*
 * Immutable message made of a destination client id and a nested IOTPayload. Neither class has
 * getters, so the fields are read only when the JSONModel is serialized.
 */
package com.belsaro.mdc.android.advancedfeatures.iot;

import com.belsaro.android.lib.model.JSONModel;

/**
 * A message for an IoT client, sent as JSON to the server which relays it: the destination client
 * id and the payload (command, pin, value, interval).
 */
public class IOTMessage extends JSONModel {

	private final String destinationClientId;
	private final IOTPayload payload;

	public IOTMessage(String destinationClientId, IOTPayload payload) {
		this.destinationClientId = destinationClientId;
		this.payload = payload;
	}

	/**
	 * A static nested class, so a payload can be built without an outer message.
	 */
	public static class IOTPayload {
		private final String command;
		private final String pin;
		private final String value;
		private final int interval;

		public IOTPayload(String command, String pin, String value, int interval) {
			this.command = command;
			this.pin = pin;
			this.value = value;
			this.interval = interval;
		}
	}
}
