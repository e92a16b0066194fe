/*
 * Immutable pair that toJson writes as an object with "provider" and "token" keys; JSONObject.put
 * removes a key whose value is null, so a null field is left out.
 */
package com.mivolia.Remote.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sign-in through another provider (Facebook, Google): the provider's name and the token it gave.
 */
public class ExternalLoginRequest {
    private final String provider;
    private final String token;

    public ExternalLoginRequest(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("provider", provider).put("token", token);
    }
}
