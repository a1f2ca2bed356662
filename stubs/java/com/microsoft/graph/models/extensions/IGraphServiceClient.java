// Stand-in for the Microsoft Graph SDK's com.microsoft.graph.models.extensions.IGraphServiceClient
// (Microsoft Graph SDK; sign-in services get a plain stand-in): the /me request chain the code uses (me().buildRequest().get(callback)).
package com.microsoft.graph.models.extensions;

import com.microsoft.graph.concurrency.ICallback;

public interface IGraphServiceClient {

    IUserRequestBuilder me();

    interface IUserRequestBuilder {
        IUserRequest buildRequest();
    }

    interface IUserRequest {
        void get(ICallback<User> callback);
    }
}
