/*
 * Lets a background task reach the Context it works for. The weak flag picks which of the two
 * fields holds the context, and getContext reads that field. Before acting on a result, a subclass
 * can call isStateLost and drop the work when it returns true.
 */
package com.mivolia.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * AsyncTask that keeps the context it works for. With weak true the context is held weakly, so a
 * running task does not keep a closed screen alive; isStateLost then tells the task that the
 * context is gone or its activity is finishing, and the result has nowhere to go.
 */
public abstract class ContextAsyncTask<P, Pr, R> extends AsyncTask<P, Pr, R> {

    private final Context context;
    private final WeakReference<Context> weakContext;

    public ContextAsyncTask(Context context, boolean weak) {
        this.context = weak ? null : context;
        this.weakContext = weak ? new WeakReference<Context>(context) : null;
    }

    public Context getContext() {
        // A weak reference yields null once the context has been collected. The strong field is
        // null only if null was passed in.
        return weakContext != null ? weakContext.get() : context;
    }

    public boolean isStateLost() {
        final Context current = getContext();
        if (current == null) {
            return true;
        }
        if (current instanceof Activity) {
            final Activity activity = (Activity) current;
            return activity.isFinishing() || activity.isDestroyed();
        }
        return false;
    }
}
