// Stand-in for LG's framework class com.lge.display.DisplayManagerHelper (present only on LG's swivel
// phones): keeps the registered swivel state callbacks; the device's part (a test) reports a state.
package com.lge.display;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DisplayManagerHelper {
    public static class SwivelStateCallback {
        public void onSwivelStateChanged(int state) {
        }
    }

    private final List<SwivelStateCallback> mCallbacks = new ArrayList<>();

    public DisplayManagerHelper(Context context) {
    }

    public void registerSwivelStateCallback(SwivelStateCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void unregisterSwivelStateCallback(SwivelStateCallback callback) {
        mCallbacks.remove(callback);
    }

    /** The device's part: the swivel turned to this state. */
    public void notifySwivelStateChanged(int state) {
        for (SwivelStateCallback callback : new ArrayList<>(mCallbacks)) {
            callback.onSwivelStateChanged(state);
        }
    }
}
