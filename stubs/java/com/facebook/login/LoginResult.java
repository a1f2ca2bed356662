// Stand-in for the Facebook SDK's com.facebook.login.LoginResult (sign-in services get a plain stand-in): the result of
// a login, which the stand-in LoginManager never produces.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
