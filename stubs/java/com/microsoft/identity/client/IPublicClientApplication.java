// Stand-in for the Microsoft Authentication Library's com.microsoft.identity.client.IPublicClientApplication
// (MSAL; sign-in services get a plain stand-in).
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface IPublicClientApplication {

    interface IMultipleAccountApplicationCreatedListener {
        void onCreated(IMultipleAccountPublicClientApplication application);

        void onError(MsalException exception);
    }
}
