/*
 * Holds one static DisplayManagerHelper.SwivelStateCallback that logs each swivel state change and
 * forwards the raw int state to a single app listener. Callers register and unregister that same
 * callback object on a DisplayManagerHelper they supply, so the unregister call matches the
 * earlier registration.
 */
package ai.nreal.android.nebulaspaceproxy;

import android.util.Log;

import com.lge.display.DisplayManagerHelper;

public class LGESwivelStateCallback {
    private static final String TAG = LGESwivelStateCallback.class.getSimpleName();
    /**
     * Only one listener is kept; setting a new one replaces the old, and null stops forwarding.
     */
    private static LGESwivelStateListener mListener;

    public static void setLGESwivelStateListener(LGESwivelStateListener listener) {
        mListener = listener;
    }

    public static DisplayManagerHelper.SwivelStateCallback mSwivelStateCallback = new DisplayManagerHelper.SwivelStateCallback() {
        @Override
        public void onSwivelStateChanged(int state) {
            super.onSwivelStateChanged(state);
            Log.d(TAG, "onSwivelStateChanged state = " + state);
            if (mListener != null) {
                mListener.onSwivelStateChanged(state);
            }
        }
    };

    public static void registerSwivelStateCallback(DisplayManagerHelper displayManagerHelper) {
        Log.d(TAG, "registerSwivelStateCallback");
        displayManagerHelper.registerSwivelStateCallback(mSwivelStateCallback);
    }

    public static void unregisterSwivelStateCallback(DisplayManagerHelper displayManagerHelper) {
        Log.d(TAG, "unregisterSwivelStateCallback");
        displayManagerHelper.unregisterSwivelStateCallback(mSwivelStateCallback);
    }
}
