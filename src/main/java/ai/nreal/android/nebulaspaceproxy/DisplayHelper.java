/*
 * Fans display-change events from the platform DisplayManager out to app-level DisplayListener
 * objects kept in one static list. A single platform listener logs added and removed displays and,
 * on a change, calls onDisplayChanged on every registered listener. Registering lazily creates the
 * list and hooks the platform listener; unregistering drops the app listener and unhooks the
 * platform one once the list is empty.
 */
package ai.nreal.android.nebulaspaceproxy;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Log;

import java.util.ArrayList;

public class DisplayHelper {
    private static final String TAG = PackageHelper.class.getSimpleName();

    /**
     * Shared by all callers; null until the first register or unregister call.
     */
    private static ArrayList<DisplayListener> mListeners = null;
    private static DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            Log.d(TAG, "onDisplayAdded, displayId = " + displayId);
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            Log.d(TAG, "onDisplayRemoved, displayId = " + displayId);
        }

        @Override
        public void onDisplayChanged(int displayId) {
            Log.d(TAG, "onDisplayChanged, displayId = " + displayId);
            for (DisplayListener listener : mListeners) {
                listener.onDisplayChanged();
            }
        }
    };

    public static void registerDisplayListener(Context context, DisplayListener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<DisplayListener>();
        }

        // A listener already in the list is ignored, so it is never notified twice per change.
        if (mListeners.contains(listener)) {
            return;
        }

        mListeners.add(listener);

        DisplayManager dim = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // A null handler makes the platform deliver callbacks on the calling thread's looper.
        dim.registerDisplayListener(mDisplayListener, null);
    }

    public static void unregisterDisplayListener(Context context, DisplayListener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<DisplayListener>();
        }

        mListeners.remove(listener);

        // The platform listener is removed only when no app listener remains.
        if (mListeners.isEmpty() == true) {
            DisplayManager dim = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            dim.unregisterDisplayListener(mDisplayListener);
        }
    }
}
