// Stand-in for the Microsoft Graph SDK's com.microsoft.graph.core.ClientException (Microsoft Graph SDK; sign-in services get a plain stand-in).
package com.microsoft.graph.core;

public class ClientException extends RuntimeException {

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
