// Stand-in for the AWS Android SDK's com.amazonaws.services.s3.AmazonS3Client. It only keeps its
// credentials and region; TransferUtility (stand-in) stores the uploads on local disk.
package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;

public class AmazonS3Client implements AmazonS3 {

    private final CognitoCachingCredentialsProvider credentials;
    private Region region;

    public AmazonS3Client(CognitoCachingCredentialsProvider credentials) {
        this.credentials = credentials;
    }

    @Override
    public void setRegion(Region region) {
        this.region = region;
    }
}
