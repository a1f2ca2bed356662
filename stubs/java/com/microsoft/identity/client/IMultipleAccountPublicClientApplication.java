// Stand-in for the Microsoft Authentication Library's
// com.microsoft.identity.client.IMultipleAccountPublicClientApplication (MSAL; sign-in services get a plain stand-in).
package com.microsoft.identity.client;

import android.app.Activity;

public interface IMultipleAccountPublicClientApplication extends IPublicClientApplication {

    void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback);
}
