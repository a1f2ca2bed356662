// Stand-in for the Microsoft Graph SDK's com.microsoft.graph.concurrency.ICallback (Microsoft Graph SDK; sign-in services get a plain stand-in).
package com.microsoft.graph.concurrency;

import com.microsoft.graph.core.ClientException;

public interface ICallback<Result> {

    void success(Result result);

    void failure(ClientException ex);
}
