/*
 * Base for services that hold a partial wake lock for their whole life and run work on a
 * fixed-size thread pool. By default the pool has one thread per available processor, set by
 * getCorePoolSize. A subclass calls scheduleIdleStop to stop the service 30 seconds later,
 * provided no task is running then. A task starting in the meantime cancels that timer through
 * beforeExecute. onDestroy clears the timer, calls shutdownNow on the pool and releases the wake
 * lock.
 */
package com.mivolia.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Base service that holds a partial wake lock while alive and runs work on a thread pool.
 * It can stop itself once the pool has been idle.
 */
@TargetApi(9)
public abstract class ThreadPoolService extends Service {
    private static final String TAG = "com.mivolia.services.b";

    private PowerManager.WakeLock wakeLock;

    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingDeque<Runnable>();
    private final Handler idleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (executor != null) {
                    // Stops only if no pool thread is running a task at the moment the timer
                    // fires.
                    if (executor.getActiveCount() == 0) {
                        stopSelf();
                    }
                }
            }
        }
    };

    /**
     * Read once, when the class is initialised.
     */
    private static final int CORE_POOL_SIZE = Runtime.getRuntime().availableProcessors();
    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
    private ThreadPoolExecutor executor;

    private boolean destroyed = false;

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.acquire();
        // Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait rather
        // than add threads. The 1-second keep-alive applies only to threads beyond the core, and
        // this pool never has any.
        executor = new ThreadPoolExecutor(
                getCorePoolSize(),
                getCorePoolSize(),
                1,
                KEEP_ALIVE_UNIT,
                taskQueue) {
            @Override
            protected void beforeExecute(Thread t, Runnable r) {
                // Cancel all calls to idleHandler
                idleHandler.removeMessages(0 /* stop idle timer */);
                super.beforeExecute(t, r);
            }
        };
    }

    @Override
    public void onDestroy() {
        idleHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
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

    /**
     * Removes any earlier timer first, so the 30 seconds count from the latest call.
     */
    protected void scheduleIdleStop() {
        idleHandler.removeMessages(0 /* stop idle timer */);
        idleHandler.sendEmptyMessageDelayed(0 /* stop idle timer */, 30 * 1000 /* 30 seconds */);
    }

    protected void cancelIdleStop() {
        idleHandler.removeMessages(0 /* stop idle timer */);
    }

    protected int getCorePoolSize() {
        return CORE_POOL_SIZE;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
