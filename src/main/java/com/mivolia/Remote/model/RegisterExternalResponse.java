/*
 * Parses the account server's reply into immutable objects; fromJson is the only way to build one,
 * and its throwing getters mean every field it sets was present in the JSON.
 */
package com.mivolia.Remote.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account server's answer to a registration through another provider: the account's tokens,
 * how long they last and its user id, under "result".
 */
public class RegisterExternalResponse {
    private final Result result;

    private RegisterExternalResponse(Result result) {
        this.result = result;
    }

    /**
     * Throws JSONException when the answer lacks the result or one of its fields.
     */
    public static RegisterExternalResponse fromJson(JSONObject json) throws JSONException {
        // getJSONObject throws when "result" is missing or not an object; AccountRepository turns
        // that into onFailure.
        JSONObject result = json.getJSONObject("result");
        // getInt also accepts a numeric string, so "3600" gives 3600.
        return new RegisterExternalResponse(new Result(result.getString("accessToken"),
                result.getString("refreshToken"), result.getInt("expiresIn"), result.getString("userId")));
    }

    public Result getResult() {
        return result;
    }

    public static class Result {
        private final String accessToken;
        private final String refreshToken;
        private final int expiresIn;
        private final String userId;

        /**
         * Package-private, so outside this package results come only from fromJson.
         */
        Result(String accessToken, String refreshToken, int expiresIn, String userId) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresIn = expiresIn;
            this.userId = userId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        /**
         * Seconds from now until the tokens expire.
         */
        public int getExpiresIn() {
            return expiresIn;
        }

        public String getUserId() {
            return userId;
        }
    }
}
