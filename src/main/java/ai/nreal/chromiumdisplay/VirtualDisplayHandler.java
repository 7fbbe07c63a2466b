/*
 * Supplies background HandlerThreads for virtual display work in two ways: one shared thread
 * counted by acquire/release, and a private thread per caller through
 * acquireInstance/releaseInstance. acquire bumps the count and returns a Handler on the shared
 * looper; release drops it and, at zero or below, quits that thread and clears the singleton.
 */
package ai.nreal.chromiumdisplay;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class VirtualDisplayHandler {

    private static final String TAG = VirtualDisplayHandler.class.getSimpleName();

    private HandlerThread mHandlerThread;
    private AtomicInteger mCounter;
    /**
     * Created when the class loads; after release sets it to null, the next acquire builds a fresh
     * instance with a new thread and a zeroed counter.
     */
    static VirtualDisplayHandler sInstance = new VirtualDisplayHandler();

    private VirtualDisplayHandler() {
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mCounter = new AtomicInteger(0);
    }

    public HandlerThread getThread() {
        return mHandlerThread;
    }

    public AtomicInteger getCounter() {
        return mCounter;
    }

    public static Handler acquire() {
        if (sInstance == null) {
            sInstance = new VirtualDisplayHandler();
        }
        int count = sInstance.getCounter().incrementAndGet();
        Log.i(TAG, "acquire " + count);

        return new Handler(sInstance.mHandlerThread.getLooper());
    }

    public static void release() {
        if (sInstance != null) {
            int count = sInstance.getCounter().decrementAndGet();
            Log.i(TAG, "release " + count);
            if (count <= 0) {
                sInstance.mHandlerThread.quitSafely();
                sInstance = null;
            }
        }
    }

    public static VirtualDisplayHandler acquireInstance() {
        return new VirtualDisplayHandler();
    }

    public static void releaseInstance(VirtualDisplayHandler vdHandler) {
        // Quits after pending messages run; the shared counter is untouched, so this path is
        // independent of acquire/release.
        vdHandler.mHandlerThread.quitSafely();
    }
}
