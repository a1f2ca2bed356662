// Stand-in for the Microsoft Authentication Library's com.microsoft.identity.client.exception.MsalException
// (MSAL; sign-in services get a plain stand-in).
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {

    public MsalException(String message) {
        super(message);
    }
}
