/*
 * Base IntentService that holds a partial wake lock from onCreate until onDestroy, so queued
 * intents are handled while the CPU stays awake. A failure to release is logged rather than
 * thrown. The name passed to IntentService combines the tag with the construction time in
 * milliseconds.
 */
package com.mivolia.services;

import android.app.IntentService;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * Holds a partial wake lock from onCreate() until onDestroy().
 */
public abstract class WakeLockIntentService extends IntentService {
    private static final String TAG = "com.mivolia.services.a";

    private boolean destroyed = false;
    private PowerManager.WakeLock wakeLock;

    public WakeLockIntentService() {
        super(TAG + "::" + Long.toString(System.currentTimeMillis()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                TAG);
        // Acquired without a timeout; only onDestroy releases it.
        wakeLock.acquire();
    }

    @Override
    public void onDestroy() {
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
        destroyed = true;
        super.onDestroy();
    }
}
