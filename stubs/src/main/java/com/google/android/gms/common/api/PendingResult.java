// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult: the result
// of a stand-in call, already known when it is returned, so await gives it at once.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await(long time, TimeUnit unit) {
        return result;
    }
}
