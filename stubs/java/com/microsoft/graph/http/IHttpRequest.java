// Stand-in for the Microsoft Graph SDK's com.microsoft.graph.http.IHttpRequest (Microsoft Graph SDK; sign-in services get a plain stand-in):
// a request being prepared, as an authentication provider sees it.
package com.microsoft.graph.http;

public interface IHttpRequest {

    void addHeader(String name, String value);
}
