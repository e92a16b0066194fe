// Stand-in for the Facebook SDK's FacebookCallback (com.facebook:facebook-android-sdk): how a
// Facebook operation such as the log-in reports its outcome.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
