// Stand-in for the Microsoft Graph SDK's com.microsoft.graph.authentication.IAuthenticationProvider
// (Microsoft Graph SDK; sign-in services get a plain stand-in): adds the credentials to each request (the code passes a lambda).
package com.microsoft.graph.authentication;

import com.microsoft.graph.http.IHttpRequest;

public interface IAuthenticationProvider {

    void authenticateRequest(IHttpRequest request);
}
