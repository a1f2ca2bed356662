// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (sign-in services get a plain stand-in): there is no
// Facebook app or login page, so every login attempt ends in the registered callback's onCancel().
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> registered = callback;
        if (registered != null) {
            new Handler(Looper.getMainLooper()).post(registered::onCancel);
        }
    }

    /**
     * Does nothing here; the SDK's logOut clears the current access token and profile.
     */
    public void logOut() {
    }
}
