// Stand-in for the Microsoft Graph SDK's com.microsoft.graph.requests.extensions.GraphServiceClient
// (Microsoft Graph SDK; sign-in services get a plain stand-in): the Graph service is not reachable in this build, so a request fails with a
// ClientException through the callback.
package com.microsoft.graph.requests.extensions;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.User;

public class GraphServiceClient implements IGraphServiceClient {

    private GraphServiceClient() {
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public IUserRequestBuilder me() {
        // Every /me request fails through callback.failure with no network call; the SDK sends it
        // and returns the User.
        return () -> (ICallback<User> callback) ->
                callback.failure(new ClientException("Microsoft Graph is not available in this build", null));
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder authenticationProvider(IAuthenticationProvider provider) {
            return this;
        }

        public IGraphServiceClient buildClient() {
            return new GraphServiceClient();
        }
    }
}
