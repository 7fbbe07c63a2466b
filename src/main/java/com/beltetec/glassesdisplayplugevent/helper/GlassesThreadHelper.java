package com.beltetec.glassesdisplayplugevent.helper;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The glasses modules' two threads: one "glasses" worker thread, where USB polling and permission
 * answers run in order, and the main thread, where listeners are called.
 */
public class GlassesThreadHelper {

    private static volatile GlassesThreadHelper sInstance;

    private final Handler mThreadHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private GlassesThreadHelper() {
        HandlerThread thread = new HandlerThread("glasses_thread");
        thread.start();
        mThreadHandler = new Handler(thread.getLooper());
    }

    public static GlassesThreadHelper get() {
        if (sInstance == null) {
            synchronized (GlassesThreadHelper.class) {
                if (sInstance == null) {
                    sInstance = new GlassesThreadHelper();
                }
            }
        }
        return sInstance;
    }

    public static void post(Runnable runnable) {
        get().mThreadHandler.post(runnable);
    }

    public static void postMain(Runnable runnable) {
        get().mMainHandler.post(runnable);
    }

    public static void postDelayThread(Runnable runnable, long delayMillis) {
        get().mThreadHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Drops a runnable still waiting on the glasses thread; null is ignored.
     */
    public void removeThreadRunnable(Runnable runnable) {
        if (runnable != null) {
            mThreadHandler.removeCallbacks(runnable);
        }
    }
}
