// Stand-in for the Facebook SDK's com.facebook.AccessToken (sign-in services get a plain stand-in): the token of a login,
// which the stand-in LoginManager never produces.
package com.facebook;

public final class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
