// Stand-in for the Microsoft Authentication Library's com.microsoft.identity.client.PublicClientApplication
// (MSAL; sign-in services get a plain stand-in): the application is created, but there is no Microsoft sign-in page, so every
// interactive token request ends in the callback's onCancel() and no one is ever signed in.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;

public class PublicClientApplication implements IMultipleAccountPublicClientApplication {

    private PublicClientApplication() {
    }

    public static void createMultipleAccountPublicClientApplication(Context context, int configFileResourceId,
            IPublicClientApplication.IMultipleAccountApplicationCreatedListener listener) {
        // Never reads the config, so onCreated always fires, where MSAL can report onError.
        listener.onCreated(new PublicClientApplication());
    }

    @Override
    public void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
        callback.onCancel();
    }
}
