// Stand-in for the Facebook SDK's GraphResponse (com.facebook:facebook-android-sdk): the answer
// to a GraphRequest, an object or an error.
package com.facebook;

import org.json.JSONObject;

/**
 * No getters; the SDK has getJSONObject and getError.
 */
public class GraphResponse {
    final JSONObject jsonObject;
    private final String error;

    GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    @Override
    public String toString() {
        return "{Response: " + (error != null ? "error: " + error : "graphObject: " + jsonObject) + "}";
    }
}
