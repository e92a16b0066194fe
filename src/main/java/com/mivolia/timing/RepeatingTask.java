/*
 * A base Runnable driven by a Handler. start clears the cancelled flag and posts immediately,
 * startDelayed posts after delayMillis (500 ms by default), and cancel removes queued posts and
 * sets the flag that subclasses read through isCancelled.
 */
package com.mivolia.timing;

import android.os.Handler;

public abstract class RepeatingTask implements Runnable {
    private boolean cancelled = false;
    private final Handler handler;
    private long delayMillis;

    public RepeatingTask(Handler handler, long delayMillis) {
        this.handler = handler;
        this.delayMillis = delayMillis;
    }

    public RepeatingTask(Handler handler) {
        this(handler, 500);
    }

    public Handler getHandler() {
        return handler;
    }

    public long getDelayMillis() {
        return delayMillis;
    }

    public RepeatingTask start() {
        cancelled = false;
        getHandler().post(this);
        return this;
    }

    public RepeatingTask cancel() {
        // Removing callbacks drops queued runs only. A run already executing continues, so its
        // code can check isCancelled.
        getHandler().removeCallbacks(this);
        cancelled = true;
        return this;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public RepeatingTask startDelayed() {
        getHandler().postDelayed(this, getDelayMillis());
        return this;
    }
}
