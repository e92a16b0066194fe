// Stand-in for the Facebook SDK's GraphRequest (com.facebook:facebook-android-sdk; the Graph API
// can't be reached here): the "/me" request, answered from the account behind the access token
// with the fields asked for in the "fields" parameter that the token's permissions allow.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers on the main thread. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = execute();
            callback.onCompleted(response.jsonObject, response);
        });
    }

    private GraphResponse execute() {
        if (accessToken == null || accessToken.isExpired())
            return new GraphResponse(null, "An active access token must be used");
        JSONObject me = new JSONObject();
        try {
            // Only email is ever answered; the Graph API would also return other fields asked for,
            // such as id or name.
            for (String field : parameters.getString("fields", "").split(",")) {
                if (field.trim().equals("email") && accessToken.permissions.contains("email") && accessToken.email != null)
                    me.put("email", accessToken.email);
            }
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
        return new GraphResponse(me, null);
    }
}
