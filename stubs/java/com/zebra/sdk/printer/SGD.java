// Stand-in for the Zebra Link-OS SDK's com.zebra.sdk.printer.SGD (the Zebra printer SDK is not served): sets a printer
// setting with the Set-Get-Do "setvar" command sent over the connection.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.nio.charset.StandardCharsets;

/**
 * Only SET; the SDK's SGD also offers GET and DO.
 */
public final class SGD {

    private SGD() {
    }

    public static void SET(String setting, String value, Connection connection) throws ConnectionException {
        String command = "! U1 setvar \"" + setting + "\" \"" + value + "\"\r\n";
        connection.write(command.getBytes(StandardCharsets.US_ASCII));
    }
}
