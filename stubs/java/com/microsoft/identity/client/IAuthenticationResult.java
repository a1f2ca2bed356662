// Stand-in for the Microsoft Authentication Library's com.microsoft.identity.client.IAuthenticationResult
// (MSAL; sign-in services get a plain stand-in): the outcome of a sign-in, which the stand-in never produces.
package com.microsoft.identity.client;

public interface IAuthenticationResult {

    String getAccessToken();

    IAccount getAccount();
}
