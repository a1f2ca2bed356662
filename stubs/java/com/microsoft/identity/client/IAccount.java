// Stand-in for the Microsoft Authentication Library's com.microsoft.identity.client.IAccount (MSAL; sign-in services get a plain stand-in).
package com.microsoft.identity.client;

public interface IAccount {

    String getId();
}
