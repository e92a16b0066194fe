// Stand-in for the AWS Android SDK's TransferObserver: follows one transfer of the stand-in
// TransferUtility and hands its progress, state and error to the listener on the main thread.
// A listener set after the transfer has moved on first gets the state reached so far.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

/**
 * Unlike the SDK's TransferObserver, it has no getters such as getId, getState or
 * getBytesTransferred, so state reaches callers only through the listener.
 */
public class TransferObserver {

    private final int id;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TransferListener listener;
    private TransferState state = TransferState.WAITING;
    private long bytesTransferred;
    private long bytesTotal;
    private Exception error;

    TransferObserver(int id, long bytesTotal) {
        this.id = id;
        this.bytesTotal = bytesTotal;
    }

    public void setTransferListener(final TransferListener listener) {
        final TransferState current;
        final long done, total;
        final Exception failure;
        synchronized (this) {
            this.listener = listener;
            current = state;
            done = bytesTransferred;
            total = bytesTotal;
            failure = error;
        }
        if (listener != null && current != TransferState.WAITING) {
            mainHandler.post(() -> {
                listener.onProgressChanged(id, done, total);
                if (failure != null) {
                    listener.onError(id, failure);
                }
                listener.onStateChanged(id, current);
            });
        }
    }

    synchronized void progress(final long done, final long total) {
        bytesTransferred = done;
        bytesTotal = total;
        final TransferListener l = listener;
        if (l != null) {
            mainHandler.post(() -> l.onProgressChanged(id, done, total));
        }
    }

    synchronized void state(final TransferState newState) {
        state = newState;
        final TransferListener l = listener;
        if (l != null) {
            mainHandler.post(() -> l.onStateChanged(id, newState));
        }
    }

    synchronized void error(final Exception ex) {
        error = ex;
        final TransferListener l = listener;
        if (l != null) {
            mainHandler.post(() -> l.onError(id, ex));
        }
    }
}
