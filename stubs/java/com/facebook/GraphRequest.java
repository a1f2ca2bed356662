// Stand-in for the Facebook SDK's com.facebook.GraphRequest (sign-in services get a plain stand-in): the Graph
// service is not reachable, so a request answers its callback with an error response and no JSON object.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {

    private final GraphJSONObjectCallback callback;

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    /**
     * The parameters, such as the fields asked for, are dropped here, while the SDK sends them
     * with the request.
     */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(null,
                new GraphResponse(null, "Facebook Graph is not available in this build")));
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
