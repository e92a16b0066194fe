/*
 * Callback that reports an integer status together with an error message.
 */
package com.ixreno.advertising;

public interface Callback2 {
    void onResult(int status, String errorMessage);
}
