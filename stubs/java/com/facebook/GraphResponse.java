// Stand-in for the Facebook SDK's com.facebook.GraphResponse (sign-in services get a plain stand-in): the answer to a
// GraphRequest; without the Graph service it carries no JSON object, only the error.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {

    private final JSONObject jsonObject;
    /**
     * Only toString shows it; the SDK offers getError() for this.
     */
    private final String error;

    GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    @Override
    public String toString() {
        return "GraphResponse{json: " + jsonObject + ", error: " + error + "}";
    }
}
