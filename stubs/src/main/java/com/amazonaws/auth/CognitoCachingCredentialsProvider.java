// Stand-in for the AWS Android SDK's com.amazonaws.auth.CognitoCachingCredentialsProvider.
// Keeps the identity pool and region it is given; no network, no credentials are fetched.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    private final String identityPoolId;
    private final Regions region;

    /**
     * Ignores the context, which the SDK's provider uses for its cache.
     */
    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.identityPoolId = identityPoolId;
        this.region = region;
    }
}
