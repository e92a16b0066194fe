// Stand-in for Google Play services' ApiException (com.google.android.gms:play-services-base; Play
// services can't be had here): a failed Google API call, its message "<status code>: <reason>".
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    /**
     * Play services' constructor takes a Status instead.
     */
    public ApiException(int statusCode, String reason) {
        super(statusCode + ": " + reason);
    }
}
