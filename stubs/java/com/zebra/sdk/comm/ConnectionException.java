// Stand-in for the Zebra Link-OS SDK's com.zebra.sdk.comm.ConnectionException (the Zebra printer SDK is not served):
// a printer connection that could not be opened or used.
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
