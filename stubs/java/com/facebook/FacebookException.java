// Stand-in for the Facebook SDK's com.facebook.FacebookException (sign-in services get a plain stand-in).
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
