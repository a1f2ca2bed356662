// Stand-in for the Microsoft Authentication Library's com.microsoft.identity.client.AuthenticationCallback
// (MSAL; sign-in services get a plain stand-in).
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {

    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
