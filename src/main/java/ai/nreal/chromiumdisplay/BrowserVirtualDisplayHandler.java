/*
 * Hands out Handlers bound to one shared background looper thread, which is started when the class
 * loads. Each getHandler call makes a new Handler on that same thread. release quits the thread
 * safely and clears the instance, so the next getHandler starts a fresh thread.
 */
package ai.nreal.chromiumdisplay;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public class BrowserVirtualDisplayHandler {
    private static final String TAG = BrowserVirtualDisplayHandler.class.getSimpleName();

    static BrowserVirtualDisplayHandler sInstance = new BrowserVirtualDisplayHandler();

    private HandlerThread mHandlerThread;

    private BrowserVirtualDisplayHandler() {
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
    }

    public static Handler getHandler() {
        if (sInstance == null) {
            sInstance = new BrowserVirtualDisplayHandler();
        }
        return new Handler(sInstance.mHandlerThread.getLooper());
    }

    public static void release() {
        Log.d(TAG, "release");
        sInstance.mHandlerThread.quitSafely();
        sInstance = null;
    }
}
