package com.belsaro.mdc.android.advancedfeatures.iot;

import com.belsaro.android.lib.model.JSONModel;

/**
 * An IOT message as IOTClient sends it (JSON): the client it is for and the command payload the
 * server relays to it.
 */
public class IOTMessage extends JSONModel {

    private String destinationClientId;
    private IOTPayload payload;

    public IOTMessage(String destinationClientId, IOTPayload payload) {
        this.destinationClientId = destinationClientId;
        this.payload = payload;
    }

    /**
     * The command for the board: command, pin, value and interval as the script gave them.
     */
    public static class IOTPayload {

        private String command;
        private String pin;
        private String value;
        private int interval;

        public IOTPayload(String command, String pin, String value, int interval) {
            this.command = command;
            this.pin = pin;
            this.value = value;
            this.interval = interval;
        }
    }
}
