// Stand-in for the Zebra Link-OS SDK's com.zebra.sdk.comm.Connection (the Zebra printer SDK is not served): a byte
// channel to a printer.
package com.zebra.sdk.comm;

/**
 * The SDK's Connection also declares read and isConnected, which are absent here.
 */
public interface Connection {

    void open() throws ConnectionException;

    void close() throws ConnectionException;

    void write(byte[] data) throws ConnectionException;

    /**
     * Sends the data, then waits up to maxTimeoutForRead ms for a first reply and collects further bytes for as
     * long as they keep arriving within timeToWaitForMoreData ms (or until the reply ends with the terminator,
     * when one is given). Returns what arrived, possibly nothing.
     */
    byte[] sendAndWaitForResponse(byte[] data, int maxTimeoutForRead, int timeToWaitForMoreData, String terminator)
            throws ConnectionException;
}
